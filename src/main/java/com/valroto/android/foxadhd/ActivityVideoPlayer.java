/*
 * Plays one content item full screen in landscape, taking it from the launching Intent's "data"
 * extra and keying all shared state by the optional "listId" extra. Each onResume either loads the
 * item from its remembered position or takes over a player another screen left in
 * TemporalVideoData. detachMediaPlayer hands the player, position, caption state and a
 * still-playing flag back to that store before the activity finishes. The share and comment
 * overlays pause playback and restart it on close only if it was playing. Orientation tracking
 * runs from two seconds after each resume until onPause, and lifecycle events are forwarded to
 * AdManager.
 */
package com.valroto.android.foxadhd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.auth.AuthManager;
import com.valroto.android.foxadhd.callbacks.CallbackBitlyLink;
import com.valroto.android.foxadhd.callbacks.CallbackUserComment;
import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CustomFontButton;
import com.talletec.android.tsllib.CustomFontTextView;
import com.talletec.android.tsllib.DeviceUtils;
import com.telly.groundy.CallbacksManager;
import com.telly.groundy.TaskHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This Activity provides full screen viewing capabilities for a user
 * onto a video identified by a StandardizedDataItem.
 */

public class ActivityVideoPlayer extends FragmentActivity
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        OnClickListener, ContentResultListener {

    private static final String LOG_TAG = ActivityVideoPlayer.class.getName();

    private WidgetVideoPlayerFullView fullScreenPlayerView;
    private WidgetVideoControllerCustomView controllerView;
    private FrameLayout rootFrame;
    /**
     * The player this activity owns. detachMediaPlayer sets it to null once it has been handed to
     * TemporalVideoData, so a second detach only logs and the orientation receiver stops acting.
     */
    private VideoPlayer mediaPlayer;

    /**
     * Read from the "data" extra in onCreate, and onCreate finishes at once when it is absent.
     * Later code uses its contentType and id without null checks.
     */
    private StandardizedDataItem dataItem;


    private LinearLayout shareLayout;
    private CheckBox sharePositionCheckBox;
    private TextView shareTimeText;
    private CustomFontButton shareNowButton;
    private CustomFontButton shareCancelButton;

    private CallbacksManager callbacksManager;
    private CallbackVideoInfo videoInfoCallback;
    /**
     * Handle to the latest stream request started by onVideoInfo, which cancels it before starting
     * another.
     */
    private TaskHandler streamTaskHandler;

    private CustomFontTextView errorText;

    private LocalyticsSession localyticsSession;
    /**
     * Non-null only while a time-stamped share link is being built. Each link callback clears it,
     * and onPause cancels and clears it.
     */
    private TaskHandler bitlyTaskHandler;

	private OrientationTracker orientationListener ;

	/**
	 * Kept in a field so onPause can remove it if it has not fired yet.
	 */
	private Runnable enableOrientationRunnable;

	/**
	 * Non-null only while a comment dialog opened here is showing. After recreation, onCreate
	 * looks it up again by its fragment tag.
	 */
	private CommentDialogFragment commentDialog = null;

	/**
	 * Records whether playback was running when an overlay paused it. Closing the overlay restarts
	 * playback only when this is true, then resets it to false.
	 */
	private boolean wasPlayingBeforeOverlay = false;

	/**
	 * Set at the start of onResume and cleared by onPause. onResume starts playback only if it is
	 * still set after the item has been loaded or restored.
	 */
	private volatile boolean resumePending = false;
	/**
	 * Receives post and cancel messages from the comment dialog; see CommentMessageHandler.
	 */
	private final Handler commentHandler = new CommentMessageHandler();


    /**
     * True while the share overlay is open. timeUpdater also checks it to decide whether to post
     * itself again.
     */
    private boolean shareOpen = false;
    private final Handler uiHandler = new Handler();
    /**
     * Key for every per-list value read from or written to TemporalVideoData. onCreate replaces
     * this default with the "listId" extra.
     */
    private TemporalVideoData.AssociatedListViewId listViewId = TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID;
	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i(LOG_TAG, "create");
		if (videoInfoCallback == null) {
            // Registering the callbacks with the saved state lets results of tasks started through
            // callbacksManager reach this instance's callbacks after it is recreated.
            callbacksManager = CallbacksManager.init(savedInstanceState, commentCallback);
        }
        else {
            callbacksManager = CallbacksManager.init(savedInstanceState, commentCallback, videoInfoCallback);
        }

		// The fullscreen flags are cleared only on a fresh start, so they survive a recreation.
		if (savedInstanceState == null) {
			// we clear these flags as part of clean starting the activity
			TemporalVideoData.getInstance().clearFullscreenFlags();
		}

        //don't show title     
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        
        // The screen stays locked to landscape. Turning the device to portrait reaches the
        // activity only as a broadcast, handled by orientationReceiver.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.video_player);
        rootFrame = (FrameLayout) findViewById(R.id.frame);
        fullScreenPlayerView = (WidgetVideoPlayerFullView) findViewById(R.id.video_view);

        // The activity starts with its own player. restoreMediaPlayer swaps it for a stored one
        // and releases it when one exists.
        mediaPlayer = new VideoPlayer(this, null, null, null);
        fullScreenPlayerView.attachMediaPlayer(mediaPlayer);
        
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        sharePositionCheckBox = (CheckBox) findViewById(R.id.share_with_position_checkbox);
        shareTimeText = (TextView) findViewById(R.id.video_share_time);
        shareNowButton = (CustomFontButton) findViewById(R.id.video_share_now_button);
        shareCancelButton = (CustomFontButton) findViewById(R.id.video_share_cancel_button);
        
        shareNowButton.setOnClickListener(this);
        shareCancelButton.setOnClickListener(this);
        
        // the right data item should have been requested when constructing this Intent
        dataItem = (StandardizedDataItem) getIntent().getSerializableExtra("data");
        listViewId = (TemporalVideoData.AssociatedListViewId) getIntent().getSerializableExtra("listId");

        // Finishing and returning here skips all remaining setup, including the listeners and
        // views used later.
        if (null == dataItem) {
        	Log.e(LOG_TAG, "Received full screen video request without a data item. Giving up.");
        	finish();
        	return;
        }

        //get the closed caption status
        boolean isCaptionEnabled = TemporalVideoData.getInstance().isCaptionEnabled(listViewId);

        //set the error displaying text view and add a on click listener to it such that when clicked, the video will be reloaded
        errorText = (CustomFontTextView) findViewById(R.id.video_error_text);
        // Tapping the error text retries the load and hides the message. onError and onContentFailed
        // are what make it visible.
        errorText.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// clicking this mode selects retry
				fullScreenPlayerView.reloadVideo();
				errorText.setVisibility(View.GONE);
			}        	
        });
        
    	// The fragment manager restores the dialog fragment itself, but its handler must point at
    	// this instance's commentHandler, or posts would reach the destroyed activity.
    	commentDialog = (CommentDialogFragment) getSupportFragmentManager().findFragmentByTag("comment_dialog");
    	if (commentDialog != null) {
    		commentDialog.setHandler(commentHandler);
    	}

    	//use a translucent window format for the video
    	getWindow().setFormat(PixelFormat.TRANSLUCENT);
    	
        controllerView = new WidgetVideoControllerCustomView(this);        
        fullScreenPlayerView.setController(controllerView, true);
        fullScreenPlayerView.setFullScreen(true);
        // The isFinishing check keeps a repeated tap from detaching and finishing twice.
        // detachFromFullscreen stores the playback state for the screen underneath before
        // finishing.
        fullScreenPlayerView.setOnFullScreenClickListener(new OnClickListener() {
            public void onClick(View v) {
            	//onclick of full screen button in fullscreen mode, detach the media player and finish
            	if (!isFinishing()) {
					Log.d(LOG_TAG, "Return from fullscreen. Detaching MediaPlayer and finishing activity");
					detachFromFullscreen();
					finish();
				} else {
					Log.d(LOG_TAG, "OnFullScreenClickListener already finishing activity.");
				}
            }
        });

        fullScreenPlayerView.setOnVideoErrorListener(this);
        fullScreenPlayerView.setOnCompletionListener(this);
        fullScreenPlayerView.setClosedCaptionButton((ImageButton) findViewById(R.id.fullscreen_closed_caption_button));
        fullScreenPlayerView.setCaptionSelected(isCaptionEnabled);
        fullScreenPlayerView.setLikeSelected(UserSession.getInstance().hasLike(dataItem.contentType, dataItem.id));

        localyticsSession = new LocalyticsSession(getApplicationContext());

        AdManager.getInstance().attachToActivity(this);
        // Created here but only switched on by enableOrientationRunnable in onResume, and switched
        // off again in onPause.
        orientationListener = new OrientationTracker(this, Configuration.ORIENTATION_PORTRAIT);

    }

	/**
	 * Without picture in picture, the still-playing flag is true only if the video or an ad is
	 * actually playing at this moment.
	 */
	private void detachFromFullscreen() {
		detachMediaPlayer(false);
	}

	/**
	 * Stores position, still-playing flag, player, source and caption state under listViewId, then
	 * detaches the view and AdManager from the player. Nulling mediaPlayer makes later calls
	 * no-ops. Passing true forces the still-playing flag on regardless of playback, which the GIF
	 * maker's minimize result relies on.
	 */
	private void detachMediaPlayer(boolean enablePictureInPicture) {
		Log.d(LOG_TAG, "detachMediaPlayer " + this.toString());
		if (mediaPlayer != null) {
			boolean fullscreenVideoStillPlaying = enablePictureInPicture
					|| fullScreenPlayerView.isPlaying()
					|| AdManager.getInstance().isPlaying();
			// The position is read here, before fullScreenPlayerView.detachMediaPlayer runs below.
			TemporalVideoData.getInstance().setVideoTime(listViewId, dataItem.contentType, dataItem.id, fullScreenPlayerView.getCurrentTimePosition());
			TemporalVideoData.getInstance().setFullscreenStillPlaying(listViewId, fullscreenVideoStillPlaying);
			TemporalVideoData.getInstance().setMediaPlayer(listViewId, mediaPlayer);
			TemporalVideoData.getInstance().setViewVideoDescriptor(listViewId, mediaPlayer.getSource());
			TemporalVideoData.getInstance().setCaptionEnabled(listViewId, fullScreenPlayerView.isCaptionsShown());

			fullScreenPlayerView.detachMediaPlayer();
			AdManager.getInstance().detach();

			mediaPlayer = null;
		} else {
			Log.d(LOG_TAG, "Ignoring detachMediaPlayer. MediaPlayer already detached.");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Saves Groundy's callback registrations so CallbacksManager.init can restore them after
        // recreation.
        callbacksManager.onSaveInstanceState(outState);
	}

	@Override
    protected void onDestroy() {
        // A share overlay left open keeps its time updater posting; it ends with the activity.
        uiHandler.removeCallbacks(timeUpdater);
        callbacksManager.onDestroy();
        super.onDestroy();
    }

    /**
     * Runs after every onPause: either reloads the item or adopts the stored player, then starts
     * playback, opens the analytics session and re-arms orientation handling.
     */
    @Override
    protected void onResume() {
        super.onResume();

		Log.d(LOG_TAG, "onResume");
		resumePending = true;

		fullScreenPlayerView.setVisibility(View.VISIBLE);
		fullScreenPlayerView.requestFocus();

		AuthManager.getInstance().setDelegate(new AuthManager.AuthUiDelegate(this));

		AdManager.getInstance().onActivityResume(this);

		// With no stored player, the item loads from the position saved under this list and item.
		// Passing this as the listener routes stream lookups to onVideoInfo and failures to
		// onContentFailed. An IOException shows a toast and finishes.
		if (!hasStoredMediaPlayer()) {
            try {
				int lastPlayTimeMs = TemporalVideoData.getInstance().getVideoTime(listViewId, dataItem.contentType, dataItem.id);
				fullScreenPlayerView.loadItem(dataItem, lastPlayTimeMs, this);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Episode video load failed. " + dataItem.id, e);
				FoxAdhdUtils.showToast(this, getString(R.string.msg_video_play_failed));
				finish();
			}
		} else {
			// else resume the existing media player.
			restoreMediaPlayer();
		}


		if (resumePending) {
			fullScreenPlayerView.start();
			resumePending = false;
		}
        if (controllerView != null) {
            controllerView.resume();
        }

        localyticsSession.open();
    
		//Wait for two seconds and then enable orientation updates
		enableOrientationRunnable = new Runnable() {
			@Override
			public void run() {
				orientationListener.enable();
			}
		};

		// Orientation tracking starts only after 2000 ms.
		uiHandler.postDelayed(enableOrientationRunnable, 2000);

    	// Paired with the unregister at the start of onPause.
    	OrientationBroadcaster.registerListener(this, orientationReceiver);
    }

	/**
	 * Takes the stored player and clears its slot, so no other screen adopts the same instance.
	 * The player created in onCreate is released unless the stored one is that same object.
	 */
	private void restoreMediaPlayer() {
		VideoPlayer oldPlayer = mediaPlayer;
		mediaPlayer = TemporalVideoData.getInstance().getMediaPlayer(listViewId);
		TemporalVideoData.getInstance().setMediaPlayer(listViewId, null);

		fullScreenPlayerView.attachMediaPlayer(mediaPlayer);
		if (oldPlayer != null && oldPlayer != mediaPlayer) {
			// we already have an existing player ourselves, release it.
			oldPlayer.release();
		}

	}

	public boolean hasStoredMediaPlayer() {
		return TemporalVideoData.getInstance().getMediaPlayer(listViewId) != null;
	}

	/**
	 * Undoes onResume: orientation listening first, then playback, then pending share work and
	 * analytics. The view is released and hidden, so the next onResume must reload or restore the
	 * player.
	 */
	@Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
		OrientationBroadcaster.unregisterListener(this, orientationReceiver);
		uiHandler.removeCallbacks(enableOrientationRunnable);
		orientationListener.disable() ;

		resumePending = false;

        if (fullScreenPlayerView != null) {
            fullScreenPlayerView.pause();
			if (fullScreenPlayerView.isPrepared()) {
        		// The position is saved only when the view is prepared, so a video that never
        		// finished loading keeps its earlier stored time.
        		TemporalVideoData.getInstance().setVideoTime(listViewId, dataItem.contentType, dataItem.id, fullScreenPlayerView.getCurrentTimePosition());
			}
            fullScreenPlayerView.release();
            fullScreenPlayerView.setVisibility(View.GONE);
        }
        
        // Cancels a share link still being built, so its callbacks do not open a share chooser
        // after the activity has left the foreground.
        if (null != bitlyTaskHandler) {
    		bitlyTaskHandler.cancel(this, 100, null);
    		bitlyTaskHandler = null;
        }
        
        if (controllerView != null) {
            controllerView.pause();
        }

		// An analytics failure is logged and swallowed, so the session is still closed and
		// uploaded and AdManager still receives the pause.
		try {
			VideoEventTagger.getInstance().flushRecords(localyticsSession);
		} catch (RuntimeException re) {
			Log.e(LOG_TAG, "Failed during localytics update", re);
		}
        localyticsSession.close();
        localyticsSession.upload();

        AdManager.getInstance().onActivityPause(this);

        super.onPause();
    }

	@Override
	protected void onStart() {
		super.onStart();

        AdManager.getInstance().onActivityStart(this);

	}

	@Override
	protected void onRestart() {
		super.onRestart();

        AdManager.getInstance().onActivityRestart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
        AdManager.getInstance().onActivityStop(this);
	}

	/**
	 * When a profile is loaded, the button's selected state is flipped and the new value is sent
	 * through ContentManagement. Otherwise a login popup is shown whose action flags the login
	 * request in TemporalVideoData and closes the player.
	 */
	public void onLikeButton(View view) {
		if (UserSession.getInstance().isProfileLoaded()) {
			boolean setLiked = !view.isSelected();
			ContentManagement.setLike(this, dataItem.contentType, dataItem.id, setLiked);
			view.setSelected(setLiked);
		} else {
			View.OnClickListener loginSelected = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mark that the login was requested from the video player, then close the player
					TemporalVideoData.getInstance().setFullscreenVideoLoginRequested(true);
					finish();
				}
			};
			FoxAdhdUtils.showPopup(this, rootFrame, getString(R.string.login_first_like), loginSelected);
		}
	}

	public void onShareButton(View v) {
		if(shareOpen) {
			hideShareLayout();
		} else {
			// The playing state is recorded before pausing, so hideShareLayout knows whether to
			// restart.
			wasPlayingBeforeOverlay = fullScreenPlayerView.isPlaying();

			if(fullScreenPlayerView.isPlaying()) {
				fullScreenPlayerView.pause();
			}

			showShareLayout();
		}
	}

	/**
	 * Results of ContentManagement.comment. Success closes the dialog and resumes playback if the
	 * overlay paused it. Failure only shows a toast and leaves the dialog open for another try.
	 * Cancel does nothing.
	 */
	private final CallbackUserComment commentCallback = new CallbackUserComment() {

		@Override
		protected void onCommentSuccess(StandardizedDataItem.ContentType contentType, int itemId) {
			if (null != commentDialog) {
				commentDialog.dismiss();
			}
			if (wasPlayingBeforeOverlay) {
				fullScreenPlayerView.start();
			}
			commentDialog = null;
			wasPlayingBeforeOverlay = false;
		}

		@Override
		protected void onCommentFailed(StandardizedDataItem.ContentType contentType, int itemId, String errorMessage) {
			FoxAdhdUtils.showToast(ActivityVideoPlayer.this, errorMessage);
		}

		@Override
		protected void onCommentCancelled(StandardizedDataItem.ContentType contentType, int itemId, String failureMessage) {
            //do nothing on cancelled
		}
	};


	/**
	 * Same login rule as onLikeButton. When logged in, playback is paused and the dialog is
	 * created with commentHandler, which carries its post and cancel buttons back here.
	 */
	public void onCommentButton(View v) {
		if (UserSession.getInstance().isProfileLoaded()) {
			wasPlayingBeforeOverlay = fullScreenPlayerView.isPlaying();
			if(fullScreenPlayerView.isPlaying()) {
				fullScreenPlayerView.pause();
			}
			commentDialog = CommentDialogFragment.newInstance(commentHandler);
			commentDialog.show(getSupportFragmentManager(), "comment_dialog");
		} else {
			FoxAdhdUtils.showPopup(this, rootFrame, getString(R.string.login_first_comment), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mark that the login was requested from the video player, then close the player
					TemporalVideoData.getInstance().setFullscreenVideoLoginRequested(true);
					finish();
				}
			});
		}
	}

	/**
	 * Request code 100 is the value onActivityResult matches. Without a network connection only a
	 * toast is shown and playback continues.
	 */
	public void onMakeGifButton(View v) {
		if (DeviceUtils.isNetworkAvailable(this)) {
			if(fullScreenPlayerView.isPlaying()) {
				fullScreenPlayerView.pause();
			}
			Intent gifActivityIntent = new Intent(this, ActivityGifMaker.class);
			gifActivityIntent.putExtra("data", dataItem);
			gifActivityIntent.putExtra("listId", listViewId);
			this.startActivityForResult(gifActivityIntent, 100);
		} else {
			FoxAdhdUtils.showToast(this, getString(R.string.video_currently_unavailable));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result whose Intent has the minimize action leaves the player. Detaching with
		// true marks the video as still playing before finishing.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			if ("activitygifmaker.action.minimize".equals(data.getAction())) {
				detachMediaPlayer(true);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The player state is stored before the default back handling finishes the activity.
		detachFromFullscreen();
		super.onBackPressed();
	}

	/**
	 * Returning true marks the error as handled, which keeps MediaPlayer from then calling
	 * onCompletion. The retry message is only shown while the activity is not finishing.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (!isFinishing()) {
			fullScreenPlayerView.setMode(WidgetVideoPlayerView.PlayerMode.IDLE);
			errorText.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The completion flag is left for the list screen, and the activity closes without
		// detaching the player.
		TemporalVideoData.getInstance().setFullscreenVideoComplete(listViewId, true);
		finish();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Only the release toggles the controller, and only once the video is prepared. Returning
		// false leaves the event unconsumed.
		if ( event.getAction() == MotionEvent.ACTION_UP) {
           if  (fullScreenPlayerView.isPrepared() && controllerView != null) {
           		if (controllerView.isShowing()) {
           			controllerView.hide();
				} else {
					controllerView.show();
				}
            }
        }
		return false;
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_share_now_button:
                // When checked, a short link carrying the current position is built in the
                // background behind a progress dialog. Each outcome dismisses the dialog inside a
                // try, so a failure there is only logged. When unchecked, the item's stored
                // bitlyUrl is shared at once.
                if (sharePositionCheckBox.isChecked()) {
                	int shareTime = fullScreenPlayerView.getCurrentTimePosition();
                    final ProgressDialog progressDialog = FoxAdhdUtils.createProgressDialog(this);
                    bitlyTaskHandler = ContentManagement.makeBitlyLink(this, callbacksManager, dataItem.contentType, dataItem.id, shareTime,
                            new CallbackBitlyLink() {
                                @Override
                                protected void onBitlyLinkSuccess(String bitlyLink) {
                        			try {
	                                    progressDialog.dismiss();
	                                    FoxAdhdUtils.shareText(ActivityVideoPlayer.this, bitlyLink);
                        			} catch(RuntimeException ex) {
                        	        	Log.w(LOG_TAG, "time video link formation", ex);
                        			}
                        			bitlyTaskHandler = null;
                                }

                                @Override
                                protected void onBitlyLinkFailed(String errorMessage) {
                        			try {
	                                    progressDialog.dismiss();
	                                    FoxAdhdUtils.showToast(ActivityVideoPlayer.this, errorMessage);
                        			} catch(RuntimeException ex) {
                        	        	Log.w(LOG_TAG, "time video link formation", ex);
                        			}
                        			bitlyTaskHandler = null;
                                }

                                @Override
                                protected void onBitlyLinkCancelled(String cancelledMessage) {
                        			try {
                        				progressDialog.dismiss();
                        			} catch(RuntimeException ex) {
                        	        	Log.w(LOG_TAG, "time video link formation", ex);
                        			}
                        			bitlyTaskHandler = null;
                                }
                            });
                } else {
                    FoxAdhdUtils.shareText(this, dataItem.bitlyUrl);
                }
                // The overlay closes right away, even while the timed link is still being built.
                hideShareLayout();
                break;                
                
            case R.id.video_share_cancel_button:
                hideShareLayout();
                break;
                
            default:
                break;
        }
    }

	/**
	 * Reads the share bar's height before animating. The controller slides up by that height while
	 * the share bar slides up from that height below into place. For a 120 px bar: the controller
	 * moves 0 to -120 and the bar moves +120 to 0.
	 */
	private void showShareLayout() {
		final int shareLayoutHeight = shareLayout.getHeight();
		controllerView.show(0);
		
		TranslateAnimation hideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -shareLayoutHeight);
        hideAnimation.setDuration(500);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
            	// A TranslateAnimation only moves the drawing, so setting translationY keeps the
            	// controller at -height once the animation is cleared.
            	controllerView.setTranslationY(-shareLayoutHeight);
            	controllerView.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {}
        });
        
        controllerView.startAnimation(hideAnimation);
        
        
        TranslateAnimation showAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, shareLayoutHeight, Animation.ABSOLUTE, 0);
        showAnimation.setDuration(500);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){
            	shareLayout.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {            	
            	shareLayout.clearAnimation();
            }

            public void onAnimationRepeat(Animation animation) {}
        });

        shareLayout.startAnimation(showAnimation);
        
        // Starts the position readout, which keeps updating until shareOpen becomes false.
        uiHandler.post(timeUpdater);
        shareOpen = true;
	}
	/**
	 * Reverses showShareLayout. The controller's animation runs from its translated -height back
	 * to 0, after which its translation is reset and it is shown. The share bar slides down by its
	 * height and becomes invisible.
	 */
	private void hideShareLayout() {
		int shareLayoutHeight = shareLayout.getHeight();
		
		TranslateAnimation controllerAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, shareLayoutHeight);
        controllerAnimation.setDuration(500);
        controllerAnimation.setAnimationListener(new Animation.AnimationListener() {
        	
        	public void onAnimationStart(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
            	controllerView.setTranslationY(0);
            	controllerView.clearAnimation();
            	controllerView.show();	
            }

            public void onAnimationRepeat(Animation animation) {}
        });
        
        controllerView.startAnimation(controllerAnimation);
        
        
        TranslateAnimation shareLayoutAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, shareLayoutHeight);
        shareLayoutAnimation.setDuration(500);
        shareLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation){
            	
            }

            public void onAnimationEnd(Animation animation) {
            	shareLayout.setVisibility(View.INVISIBLE);
            	shareLayout.clearAnimation();            	
            }

            public void onAnimationRepeat(Animation animation) {}
        });

        shareLayout.startAnimation(shareLayoutAnimation);       
        // Stops the readout, then restarts playback only if the share button paused it.
        uiHandler.removeCallbacks(timeUpdater);
        shareOpen = false;
        if(wasPlayingBeforeOverlay) {
        	fullScreenPlayerView.start();
        	wasPlayingBeforeOverlay = false;
        }
	}
	
    /**
     * Shows the position as minutes:seconds, rescheduling every 250 ms while the overlay is open.
     * For 125,500 ms: 2 minutes, and 125500 % 60000 = 5500, which gives 5 seconds, so "02:05".
     * Minutes do not wrap at an hour, so 3,723,000 ms shows "62:03".
     */
    final Runnable timeUpdater = new Runnable() {
        public void run() {
			int currentPosMs = fullScreenPlayerView.getCurrentTimePosition();
            shareTimeText.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPosMs),
                    currentPosMs % 60000L / 1000L));
            if(shareOpen) {
            	uiHandler.postDelayed(this, 250);
            }
        }
    };

	/**
	 * Message what values are the dialog's button ids. A post sends the comment text in obj, and
	 * the result arrives in commentCallback. A cancel closes the dialog and resumes playback if it
	 * had been paused for it.
	 */
	private class CommentMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.button_post_comment: {
					String comment = (String) msg.obj;
					ContentManagement.comment(ActivityVideoPlayer.this, callbacksManager, dataItem.contentType, dataItem.id,
							comment, commentCallback);
					break;
				}
				case R.id.cancel_button: {
					commentDialog.dismiss();
					if (wasPlayingBeforeOverlay) {
						fullScreenPlayerView.start();
					}
					commentDialog = null;
					wasPlayingBeforeOverlay = false;
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Acts only while this activity still holds the player and the video or an ad is playing. Of
	 * those broadcasts, it acts only in full screen with the OrientationStatus action and only
	 * when portrait is reported. A missing orientation extra defaults to undefined and is ignored.
	 */
	private final BroadcastReceiver orientationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// only respond to device orientation changes while
			// the player or an ad is playing
			if (mediaPlayer != null && (mediaPlayer.isPlaying() || AdManager
					.getInstance().isPlaying())) {
				if (fullScreenPlayerView.isFullScreen()
						&& "com.valroto.android.foxadhd.OrientationStatus".equals(intent
								.getAction())) {
					Log.d(LOG_TAG,
							"onReceive orientation change notification request");
					if (intent.getIntExtra("orientation", Configuration.ORIENTATION_UNDEFINED) == Configuration.ORIENTATION_PORTRAIT) {
						fullScreenPlayerView.fullScreenToggle();
					}

				} else {
					Log.d(LOG_TAG,
							"onReceive orientation change notification - ignore");
				}
			}
		}
	};

	/**
	 * The previous stream task and its callback are cancelled before the new request starts. This
	 * way only the latest request can deliver a stream, and the new callback is kept for the next
	 * replacement.
	 */
	@Override
	public void onVideoInfo(int itemId, String smilUrl, String videoUrl, CallbackVideoInfo videoInfoCallback) {

		// Cancel the previous TaskHandler
		if (streamTaskHandler != null) {
			streamTaskHandler.removeCallbacks(this.videoInfoCallback);
			streamTaskHandler.cancel(this, 0, null);
		}

		// Reassign the videoInfoCallback
		this.videoInfoCallback = videoInfoCallback;
		// Create a new task using the new videoInfoCallback
		this.streamTaskHandler = ContentManagement.requestVideoStream(this, this.dataItem.id, smilUrl, videoUrl,
                                                                  this.dataItem.contentType, this.callbacksManager,
                                                                  videoInfoCallback);

	}

	@Override
	public void onContentFailed(int itemId, StandardizedDataItem.ContentType contentType, String error) {
		// Same visible outcome as onError: the player goes idle and the tappable retry message
		// appears.
		fullScreenPlayerView.setMode(WidgetVideoPlayerView.PlayerMode.IDLE);
		errorText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onMediaInfo(String videoUrl, String captionUrl, String captionMimeType) {
	}

}
