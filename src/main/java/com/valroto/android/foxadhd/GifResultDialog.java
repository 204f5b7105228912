/*
 * Shows GIF publish progress and then the finished GIF, and owns the retained GifPublishFragment
 * that does the network work. On first creation it adds that fragment under the tag
 * "publish_task_fragment" with the same request arguments. After recreation, onAttach finds the
 * fragment by tag and re-points its callbacks at the new activity. The UI moves through
 * PublishUiState values via setUiState, and the state and poll result are saved so the view can be
 * rebuilt after recreation. Dismissing cancels and removes the task fragment, except when the
 * dialog is torn down by a configuration change, which drops its reference first.
 */
package com.valroto.android.foxadhd;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import com.valroto.android.foxadhd.GifPublishFragment.GifPollResult;
import com.valroto.android.foxadhd.data.json.DataRequestGifPublish;
import com.talletec.android.tsllib.CustomFontButton;
import com.talletec.android.tsllib.CustomFontTextView;
import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.FixedAspectRatioFrameLayout;

import java.io.File;

/**
 * The activity must implement GifPublishFragment.PublishCallbacks, because the task fragment's
 * onAttach casts it.
 */
public class GifResultDialog extends DialogFragment  {

	private static final String logTag = GifResultDialog.class.getName();
	private CustomFontButton shareButton;
	private CustomFontButton doneButton;
	private CustomFontTextView processingText;
	/**
	 * Index of the next string in ellipses to show; advanceEllipsis wraps it around.
	 */
	private int ellipsisIndex = 0;
	private String[] ellipses;
	private WidgetWebViewCustom gifView;
	private DataRequestGifPublish requestArgs;
	/**
	 * Null until showResult runs or a saved result is restored; while it is null, the share button
	 * only logs an error.
	 */
	private GifPollResult publishResult;
	public enum PublishUiState {
		REQUESTING_GIF_CREATE,
		AWAITING_GIF,
		GIF_RECEIVED,
	};
	private FixedAspectRatioFrameLayout progressContainer;
	private LinearLayout resultContainer;
	private GifPublishFragment taskFragment;
	/**
	 * Package-visible and saved in onSaveInstanceState; change it through setUiState so the views
	 * stay in step.
	 */
	PublishUiState uiState = PublishUiState.REQUESTING_GIF_CREATE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before the view is attached to the dialog window, because window features
		// cannot be requested afterwards.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
        View v = inflater.inflate(R.layout.gif_maker_publish, container, false);
        LinearLayout.LayoutParams params;
		resultContainer  = (LinearLayout) v.findViewById(R.id.publish_result_container);
		progressContainer  = (FixedAspectRatioFrameLayout) v.findViewById(R.id.publish_progress_container);
		shareButton = (CustomFontButton) v.findViewById(R.id.publish_share);
		doneButton = (CustomFontButton) v.findViewById(R.id.publish_done);
        processingText = (CustomFontTextView) v.findViewById(R.id.publish_processing_gif);
        gifView = (WidgetWebViewCustom) v.findViewById(R.id.publish_gif);
 
        ellipses = getResources().getStringArray(R.array.gif_ellipses);
        
        // Both the GIF and the progress area become a square of half the screen height; a
        // 1920-pixel-tall screen gives 960 by 960.
        int size = DeviceUtils.getScreenSize(getActivity()).y / 2;
		params = (LinearLayout.LayoutParams) gifView.getLayoutParams();
		params.height = size;
		params.width = params.height;
		gifView.setLayoutParams(params);
		
		params = (LinearLayout.LayoutParams) progressContainer.getLayoutParams();
		params.width = size;
		params.height = size;
		progressContainer.setLayoutParams(params);
		// Widths are only known after layout, so centering waits for it. Example: a 960-wide
		// container and 300-wide text give a left margin of 330.
		progressContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Center the text
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) processingText.getLayoutParams();
				params.leftMargin = (progressContainer.getWidth() - processingText.getWidth()) / 2;
				processingText.setLayoutParams(params);
				
				// Removed after the first pass so the centering runs only once.
				progressContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When a file was saved, the GIF file is shared together with the short link.
				if (publishResult != null && publishResult.localUrl != null) {
					Uri localUri = Uri.parse(publishResult.localUrl);
					File file = new File(localUri.getPath());
					FoxAdhdUtils.shareGif(getActivity(), publishResult.shortUrl, FoxAdhdUtils.getFileUri(getActivity(), file));
				} else if (publishResult != null) {
					// localUrl stays null when writing the file failed, so the link is shared instead.
					FoxAdhdUtils.shareText(getActivity(), publishResult.shortUrl);
				} else {
					Log.e(logTag, "Missing data about publish gif");
				}
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing cancels and removes the task fragment through onDismiss before the
				// activity closes.
				dismiss();
				getActivity().finish();
			}
		});
        
        // Read here and used in onActivityCreated to build the task fragment's arguments; the
        // dialog's arguments must hold a DataRequestGifPublish under "args".
        requestArgs = getArguments().getParcelable("args");
        
        return v;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// GifPollResult and the enum are both Serializable, so both fit in the bundle.
		outState.putSerializable("gif_data", publishResult);
		outState.putSerializable("uiState", uiState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		FragmentManager fragmentManager = getFragmentManager();
        //Try to find retained task for this activity
        taskFragment = (GifPublishFragment) fragmentManager.findFragmentByTag("publish_task_fragment");
        if (taskFragment != null) {
           // This handles callbacks delivery if the task is of a just destroyed activity
            taskFragment.onAttach(activity);
        }
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // A touch outside does not dismiss the dialog, which would otherwise cancel the publish
        // through onDismiss.
        getDialog().setCanceledOnTouchOutside(false);
        
        // Restoration reapplies the saved state to the new views and, if a result was saved, shows
        // the GIF again without a new poll.
        if (savedInstanceState != null) {
        	publishResult = (GifPollResult) savedInstanceState.getSerializable("gif_data");
        	setUiState((PublishUiState) savedInstanceState.getSerializable("uiState"));
        	if (publishResult != null) {
        		showResult(publishResult);
        	}
        } else {
        	// A fresh dialog starts in the request state; the task fragment starts its publish in
        	// its own onCreate after the commit.
        	setUiState(PublishUiState.REQUESTING_GIF_CREATE);
            if (taskFragment == null) {
            	// Create & save the task if it's not already retained
                taskFragment = new GifPublishFragment();
                Bundle args = new Bundle();
            	args.putParcelable("args", requestArgs);
            	taskFragment.setArguments(args);
                // Added without a view, under the tag that onAttach searches for.
                getFragmentManager().beginTransaction().add(taskFragment, "publish_task_fragment").commit();
            }
        }
    }
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (taskFragment != null) {
			// Clears the task's callbacks so the task holds no reference to the departing
			// activity.
			taskFragment.onDetach();
			// The retained task goes on across a recreation, so the dismiss of this torn-down
			// dialog, which comes after, must not cancel or remove it.
			if (getActivity().isChangingConfigurations()) {
				taskFragment = null;
			}
		}
	}
	
	/**
	 * Runs on every dismissal, including the done button. In a configuration change taskFragment
	 * is already null here, so the retained task keeps running.
	 */
	@Override
    public void onDismiss(DialogInterface dialog) {
		if (taskFragment != null) {
			//Stop the request that the task is running
			taskFragment.cancelPublish();

			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				// The activity may have been destroyed, so state loss is allowed here
				fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
			}
			//Allow for GC of the task
			taskFragment = null;
		}
        super.onDismiss(dialog);
    }

	/**
	 * Shows the downloaded GIF and switches to the result state
	 * @param result the finished poll result
	 */
	public void showResult(GifPollResult result) {
		// Stored so the share button and onSaveInstanceState can use it.
		publishResult = result;
		
		// localUrl is null when the download could not be saved; then there is nothing to load.
		if (result.localUrl != null) {
			gifView.setGifURL(result.localUrl);
		}
	    Log.v(logTag, String.format("loading gif %s", result.localUrl));
		
		setUiState(PublishUiState.GIF_RECEIVED);
	}
	
	/**
	 * Shows the next string and advances the index modulo the array length, so the array must not
	 * be empty. With four strings it shows 0, 1, 2, 3, then 0 again.
	 */
	public void advanceEllipsis() {
		processingText.setText(ellipses[ellipsisIndex]);
		ellipsisIndex = (ellipsisIndex + 1) % ellipses.length;
	}

	/**
	 * The done button is hidden only while the create request is pending. The progress area shows
	 * until a GIF is received, when the result container replaces it.
	 */
	public void setUiState(PublishUiState state) {
		uiState = state;
		switch (uiState) {
			case REQUESTING_GIF_CREATE:
				progressContainer.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.GONE);
				resultContainer.setVisibility(View.GONE);
				break;
			case AWAITING_GIF:
				progressContainer.setVisibility(View.VISIBLE);
				doneButton.setVisibility(View.VISIBLE);
				resultContainer.setVisibility(View.GONE);
				break;
			case GIF_RECEIVED:
				progressContainer.setVisibility(View.GONE);
				doneButton.setVisibility(View.VISIBLE);
				resultContainer.setVisibility(View.VISIBLE);
				// Asks for a new layout now that the container, gone until this state, is visible.
				resultContainer.requestLayout();
				break;
			default:
				break;
		}
	}

}
