/*
 * Shows the user's profile: a title bar, the display name, a three-button toggle group and a pager
 * of profile lists, with the buttons and pager kept in step both ways. A button click moves the
 * pager through selectFeedButton, and a swipe selects the matching button through
 * buttonIdForPosition. The pager adapter and analytics session are only built in
 * onActivityCreated, after the view exists; onResume and onPause then open, close and upload that
 * session. Taps near the left edge of the title bar open the tool menu, and taps near the right
 * edge call the host activity through SessionCallbacks.
 */
package com.valroto.android.foxadhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valroto.android.foxadhd.login.SessionCallbacks;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CustomFontTextView;

import java.security.InvalidParameterException;

public class ProfileFragment extends Fragment {
    private static final String TAG = ProfileFragment.class.getName();
    
    private ImageView titleBarImage;
    private ToggleViewGroup feedButtonGroup;
    private ViewPager feedPager;

    private LocalyticsSession localyticsSession;
    private ProfilePagerAdapter pagerAdapter;
    
    private SessionCallbacks activityListener;
    
    /**
     * Pixel widths of the tap zones at the left and right edges of the title bar; both come from
     * the same dimension.
     */
    private float iconWidthLeft;
    private float iconWidthRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_profile, container, false);

        //feed buttons
        iconWidthLeft = getResources().getDimension(R.dimen.profile_title_bar_icon_width);
        iconWidthRight = getResources().getDimension(R.dimen.profile_title_bar_icon_width);

        // The button order posts, likes, saved matches pager positions 0, 1 and 2 in
        // selectFeedButton and buttonIdForPosition.
        feedButtonGroup = new ToggleViewGroup();
        feedButtonGroup.addView(view.findViewById(R.id.button_show_posts));
        feedButtonGroup.addView(view.findViewById(R.id.button_show_likes));
        feedButtonGroup.addView(view.findViewById(R.id.button_show_saved));

        feedButtonGroup.addClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click only moves the pager; the page-change listener below then selects the
                // button that matches the new page.
                selectFeedButton(v.getId());
            }
        });

        feedPager = (ViewPager) view.findViewById(R.id.profile_pager);
        // The true argument asks the pager to draw pages in reverse order while the transformer
        // runs.
        feedPager.setPageTransformer(true, new ScalePageTransformer());
        feedPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the button group in step when the user swipes instead of tapping a button.
                feedButtonGroup.selectView(buttonIdForPosition(position));
            }
        });

        final CustomFontTextView nameView = (CustomFontTextView) view.findViewById(R.id.username);
        nameView.setText(UserSession.getInstance().getDisplayName());

        titleBarImage = (ImageView) view.findViewById(R.id.profile_title_bar);
        titleBarImage.setOnTouchListener(new View.OnTouchListener() {
            
            // One detector per touch listener turns the raw touch stream into tap callbacks.
            final GestureDetector gestureDetector = new GestureDetector(getActivity(),new GestureDetector.SimpleOnGestureListener() {

            	@Override
                public boolean onDown(MotionEvent e) {
                    // Returning true on the down event keeps the detector receiving the rest of
                    // the gesture, without which onSingleTapUp would never be reported.
                    return true;
                }
            
            	@Override
                public boolean onSingleTapUp(MotionEvent e) {
                    boolean eventConsumed = false;
                    // The tap's x is measured from the fragment view's left edge; with a 48 px
                    // zone and a view starting at 0, a tap at x 30 opens the tool menu and one at
                    // x 60 does not.
                    if ((e.getX() - getView().getLeft()) < iconWidthLeft) {
                        FoxAdhdUtils.showToolMenu(getFragmentManager());
                        eventConsumed = true;
                    }
                    else if ((getView().getRight() - e.getX()) < iconWidthRight) {
                    	requestMenu();
                    	eventConsumed = true;
                    }
                    else {
                        // Taps in the middle are left to the default handling.
                        eventConsumed = super.onSingleTapUp(e);
                    }
                    
                    return eventConsumed;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        return view;
    }

    /**
     * Position 0 maps to posts, 1 to likes, and every other position to saved.
     */
    private int buttonIdForPosition(int position) {
        final int buttonId;
        switch (position) {
            case 0:
                buttonId = R.id.button_show_posts;
                break;

            case 1:
                buttonId = R.id.button_show_likes;
                break;

            case 2:
            default:
                buttonId = R.id.button_show_saved;
        }
        return buttonId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The session only exists from here on; onResume and onPause rely on it, and this fragment
        // opens and uploads it once right away.
        localyticsSession = new LocalyticsSession(getActivity().getApplicationContext());
        localyticsSession.open();
        localyticsSession.upload();

        // Built only after the view exists, because feedPager is found in onCreateView.
        pagerAdapter = new ProfilePagerAdapter(getFragmentManager(), localyticsSession);
        feedPager.setAdapter(pagerAdapter);

        // Brings back the button stored by onSaveInstanceState, or starts on posts when the
        // fragment is first created.
        if (savedInstanceState != null) {
            feedButtonGroup.selectView(savedInstanceState.getInt("selected_feed_button_id"));
        }
        else {
            feedButtonGroup.selectView(R.id.button_show_posts);
        }
        // Moves the pager to the page of the chosen button; an id outside the three buttons makes
        // selectFeedButton throw.
        selectFeedButton(feedButtonGroup.getSelectedId());

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SessionCallbacks; otherwise the error is logged,
		// activityListener stays null, and right-edge taps and login results are ignored.
		if (activity instanceof SessionCallbacks) {
            this.activityListener = (SessionCallbacks)activity;
        }
        else {
            Log.e(TAG, "Unexpected type. Cannot attach.");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener cleared, requestMenu and onActivityResult do nothing after the
		// fragment is detached.
		this.activityListener = null;
	}

	@Override
    public void onResume() {
        super.onResume();

        localyticsSession.open();
    }

    @Override
    public void onPause() {
        // Closes the session and uploads its data before the superclass pause; onResume opens it
        // again.
        localyticsSession.close();
        localyticsSession.upload();

        super.onPause();
    }

    /**
     * Maps each button id to its pager position and throws for any other id, including one
     * restored from a bad saved state.
     */
    private void selectFeedButton(int buttonId) {
        switch (buttonId) {
            case R.id.button_show_posts:
                feedPager.setCurrentItem(0);
                break;

            case R.id.button_show_likes:
                feedPager.setCurrentItem(1);
                break;

            case R.id.button_show_saved:
                feedPager.setCurrentItem(2);
                break;

            default:
                throw new InvalidParameterException("Unsupported view ID in Feed ButtonGroup.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onActivityCreated to restore the selected button.
        outState.putInt("selected_feed_button_id", feedButtonGroup.getSelectedId());
    }

    /**
     * Request the menu, from the calling activity.
     */
    private void requestMenu(){
        if (activityListener != null) {
            // Forwards to the activity's onStopLogin callback, and only when an activity listener
            // is attached.
            this.activityListener.onStopLogin();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK reaches the activity, through onStartLogin; case 1
        // falls through into the default, which does nothing.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                	if (activityListener != null) {
	                    this.activityListener.onStartLogin();
	                }
                }

            default:
                // nothing to do
        }
    }
}
