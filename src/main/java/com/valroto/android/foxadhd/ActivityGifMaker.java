/*
 * Lets the user pick a short stretch of a video's frameset, preview it as a looping animation,
 * crop it to a square, add upper and lower text, and send the result to a publish dialog. Seeking
 * through VideoControllerMediaPlayer, changing the range seek bar and toggling still mode all go
 * through loadFrameSet. loadFrameSet cancels the previous download and requests new frames.
 * FrameDownloadCallback then turns them into an AnimationDrawable in the crop view, with requestId
 * used to ignore stale answers. The publish button builds a DataRequestGifPublish from startFrame,
 * endFrame and the scaled crop rect, and the PublishCallbacks methods then drive the
 * GifResultDialog it opens.
 */
package com.valroto.android.foxadhd;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valroto.android.foxadhd.callbacks.CallbackDownloadFrameset;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.DataRequestGifPublish;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CropListener;
import com.talletec.android.tsllib.CropView;
import com.talletec.android.tsllib.CustomFontButton;
import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.RangeSeekBar;
import com.talletec.android.tsllib.RangeSeekBarInt;
import com.talletec.android.tsllib.VideoControllerView;
import com.telly.groundy.CallbacksManager;
import com.telly.groundy.TaskHandler;

public class ActivityGifMaker extends FragmentActivity
    implements GifPublishFragment.PublishCallbacks {
    private final static String TAG = ActivityGifMaker.class.getName();
    /**
     * Incremented just before each frame request; download callbacks act only when their id equals
     * this value, and reset it to 0 once they have handled it.
     */
    private int requestId = 0;
    private RelativeLayout frameLayout;
    private CropView cropView;
    private FloatingEditText upperTextView;
    private FloatingEditText lowerTextView;
    private AnimationDrawable gifAnimation;
    /**
     * Scale reported with the last downloaded frameset; the crop rect is multiplied by it on
     * publish. Stays 1 until a download succeeds.
     */
    private int frameScale = 1;
    private WidgetVideoControllerCustomView controllerView;
    /**
     * Start of the selected segment in milliseconds. It is read from TemporalVideoData in
     * onCreate, changed by seekTo and written back in onPause.
     */
    private int videoTimeMs;
    private int videoSeconds;
    /**
     * Room kept before the end of the video when seeking, so a full frame range still fits.
     */
    private int timeMarginMs;
    private ProgressBar progressBar;
    private CropSelectCornerImage cornerTopLeft;
    private CropSelectCornerImage cornerTopRight;
    private CropSelectCornerImage cornerBottomLeft;
    private CropSelectCornerImage cornerBottomRight;
    private StandardizedDataItem contentItem;
    private TemporalVideoData.AssociatedListViewId listId;
    private CallbacksManager callbacks;
    private int defaultRangeMax;
    private TaskHandler frameSetTask;
    private LinearLayout controlsLayout;
    /**
     * Translation applied to the controller and the controls layout while they count as shown;
     * hiding sets it back to 0.
     */
    private float controlsTranslationY;
    private RangeSeekBarInt rangeSeekBar;
    /**
     * True while the range seek bar's min equals its max, so a single frame is selected.
     */
    private boolean stillMode;
    private CustomFontButton stillMotionButton;
    private CustomFontButton cancelButton;
    private CustomFontButton publishButton;
    private CustomFontButton addTextButton;
    private GifResultDialog resultDialog;
    /**
     * Absolute frame numbers of the current selection, computed in loadFrameSet and sent in the
     * publish request.
     */
    private int startFrame, endFrame;
    private int touchSlop;
    private LocalyticsSession analytics;
    private int frameCount;

    /**
     * One shared callback instance serves every frame request; it tells requests apart only by
     * requestId.
     */
    private final CallbackDownloadFrameset frameDownloadCallback = new FrameDownloadCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        BitmapCache.clear();
        setContentView(R.layout.video_gif_maker);

        // The resource holds the highest frame index, so one is added to get a count. For example,
        // an index of 71 gives 72 frames, a margin of 72 * 41 = 2952 ms and a default range of 24
        // frames. Here 41 ms is one frame at the 24 frames per second used elsewhere (1000 / 24,
        // rounded down).
        frameCount = getResources().getInteger(R.integer.gif_maker_max_frame_index) + 1;
        timeMarginMs = frameCount * 41;
        defaultRangeMax = frameCount / 3;
        controlsTranslationY = getResources().getDimension(R.dimen.gifmaker_control_translatey);
        // Restores callback state from the saved bundle. The manager is also fed
        // onSaveInstanceState and onDestroy so that frame tasks survive recreation.
        callbacks = CallbacksManager.init(savedInstanceState);
        // Movement threshold used by the crop view's touch listener to tell a tap from a drag.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(this));

        frameLayout = (RelativeLayout) findViewById(R.id.frame);
        cropView = (CropView) findViewById(R.id.crop);
        upperTextView = (FloatingEditText) findViewById(R.id.upper_text);
        lowerTextView = (FloatingEditText) findViewById(R.id.lower_text);
        lowerTextView.setFloatType(FloatingEditText.FloatType.BOTTOM);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        controlsLayout = (LinearLayout) findViewById(R.id.frame_selection_controls);
        rangeSeekBar = (RangeSeekBarInt) findViewById(R.id.range_seek);
        stillMotionButton = (CustomFontButton) findViewById(R.id.still_motion_text);
        cancelButton = (CustomFontButton) findViewById(R.id.cancel_button);
        publishButton = (CustomFontButton) findViewById(R.id.publish_gif_button);
        FrameLayout controllerHolder = (FrameLayout) findViewById(R.id.controller_holder);
        controllerView = new WidgetVideoControllerCustomView(this);
        controllerView.setAnchorView(controllerHolder);
        controllerView.setMediaPlayer(new VideoControllerMediaPlayer());
        controllerView.seekTo(0);

        View.OnFocusChangeListener textFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Re-align both text views to the current crop
                upperTextView.onCropChange(cropView, cropView.getScreenCoordCropRect());
                upperTextView.onCropEnd(cropView, cropView.getScreenCoordCropRect());
                lowerTextView.onCropChange(cropView, cropView.getScreenCoordCropRect());
                lowerTextView.onCropEnd(cropView, cropView.getScreenCoordCropRect());

                // Both text views share this listener, so it checks both: while either has focus
                // both are highlighted and the controls stay up. Only the view that actually
                // gained focus opens the keyboard.
                if (upperTextView.hasFocus() || lowerTextView.hasFocus()) {
                    upperTextView.setBackgroundResource(R.color.gifmaker_edittext_focused_background);
                    lowerTextView.setBackgroundResource(R.color.gifmaker_edittext_focused_background);
                    showControls();
                    if (v.hasFocus()) {
                        DeviceUtils.showKeyboard(ActivityGifMaker.this, v);
                    }
                } else {
                    // Neither text view has focus, so editing is over: clear highlights, hide
                    // controls at once and close the keyboard.
                    upperTextView.setBackgroundResource(android.R.color.transparent);
                    lowerTextView.setBackgroundResource(android.R.color.transparent);
                    hideControlsNow();
                    DeviceUtils.hideKeyboard(ActivityGifMaker.this, cropView.getWindowToken());
                }
            }
        };
        upperTextView.setOnFocusChangeListener(textFocusListener);
        lowerTextView.setOnFocusChangeListener(textFocusListener);
        lowerTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the lower text moves focus to the frame layout, so the focus listener
                // sees no text view focused and closes the keyboard.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    frameLayout.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        // Retrigger unhandled touch events so they show up in the main crop view
        View.OnTouchListener textTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The text view handles the event itself first. While it has no focus, the same
                // event is also sent to the crop view so drags starting on the text still move the
                // crop; false is returned while focused so normal text handling continues.
                v.onTouchEvent(event);
                return !v.hasFocus() ? cropView.dispatchTouchEvent(event) : false;
            }
        };
        upperTextView.setOnTouchListener(textTouchListener);
        lowerTextView.setOnTouchListener(textTouchListener);
        addTextButton = (CustomFontButton) findViewById(R.id.add_text);
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focusing the upper text triggers the focus listener, which highlights the texts
                // and opens the keyboard.
                upperTextView.requestFocus();
            }
        });

        // The text views follow crop changes so they stay placed above and below the crop rect.
        cropView.addCropListener(upperTextView);
        cropView.addCropListener(lowerTextView);

        cornerTopLeft = (CropSelectCornerImage) findViewById(R.id.grip_top_left);
        cornerTopRight = (CropSelectCornerImage) findViewById(R.id.grip_top_right);
        cornerBottomLeft = (CropSelectCornerImage) findViewById(R.id.grip_bottom_left);
        cornerBottomRight = (CropSelectCornerImage) findViewById(R.id.grip_bottom_right);
        cornerTopLeft.setPosition(CropSelectCornerImage.CornerPosition.TOP_LEFT);
        cornerTopRight.setPosition(CropSelectCornerImage.CornerPosition.TOP_RIGHT);
        cornerBottomLeft.setPosition(CropSelectCornerImage.CornerPosition.BOTTOM_LEFT);
        cornerBottomRight.setPosition(CropSelectCornerImage.CornerPosition.BOTTOM_RIGHT);
        cornerTopLeft.setOnTouchListener(cornerTouchListener);
        cornerTopRight.setOnTouchListener(cornerTouchListener);
        cornerBottomLeft.setOnTouchListener(cornerTouchListener);
        cornerBottomRight.setOnTouchListener(cornerTouchListener);
        // Resizing here goes through the corner grips, whose cornerTouchListener sets the crop
        // rect directly.
        cropView.setEnableResize(false);
        cropView.addCropListener(cornerTopLeft);
        cropView.addCropListener(cornerTopRight);
        cropView.addCropListener(cornerBottomLeft);
        cropView.addCropListener(cornerBottomRight);
        int screenHeight = DeviceUtils.getScreenSize(this).y;

        CropView.setCropDefaults(screenHeight / 2, screenHeight / 3);
        // Taps outside the crop rect toggle the controls; any other touch shows them and lets them
        // fade. Returning false leaves the event for the crop view. controlsToggled persists
        // across touches, so the toggle state is remembered.
        cropView.setClientOnTouchListener(new View.OnTouchListener() {
            private boolean controlsToggled = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    downTime = System.currentTimeMillis();
                    showControls();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap means up outside the crop rect, within touchSlop of the down point on
                    // both axes, and less than 800 ms after the down.
                    if (!cropView.getScreenCoordCropRect().contains((int) event.getX(), (int) event.getY()) &&
                            distance(event.getX(), downX) < touchSlop && distance(event.getY(), downY) < touchSlop &&
                            System.currentTimeMillis() - downTime < 800) {
                        // Toggle controls
                        DeviceUtils.hideKeyboard(ActivityGifMaker.this, cropView.getWindowToken());
                        frameLayout.requestFocus();
                        if (controlsToggled) {
                            hideControlsNow();
                            controlsToggled = false;
                        } else {
                            showControls();
                            controlsToggled = true;
                        }
                        // Resetting the down point far off-screen keeps a later up without a fresh
                        // down from counting as another tap.
                        downX = downY = -Integer.MAX_VALUE;
                        downTime = 0;
                    } else if (!controlsToggled) {
                        hideControlsDelayed();
                    }
                }

                return false;
            }

            private float distance(float a, float b) {
                return Math.abs(a - b);
            }

            public float downX, downY;
            public long downTime;
        });

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Equal handles mean a single frame, so the button label switches to still. Every
                // change reloads the frames for the new range at the current video time.
                if (minValue.equals(maxValue)) {
                    stillMode = true;
                    stillMotionButton.setText(getString(R.string.gif_maker_range_toggle_still));
                } else {
                    stillMode = false;
                    stillMotionButton.setText(getString(R.string.gif_maker_range_toggle_gif));
                }

                loadFrameSet(videoTimeMs, minValue, maxValue);
            }
        });
        stillMotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStillMode();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop rect is in the coordinates of the downloaded frames, so it is
                // multiplied by their scale. For example, with scale 2, a rect of (10, 20, 110,
                // 120) becomes (20, 40, 220, 240).
                Rect imageSelection = cropView.getImageCroppedImageRect();
                imageSelection.left *= frameScale;
                imageSelection.right *= frameScale;
                imageSelection.top *= frameScale;
                imageSelection.bottom *= frameScale;

                DataRequestGifPublish gifRequest = new DataRequestGifPublish();
                gifRequest.frameset = contentItem.frameset;
                gifRequest.frameType = contentItem.frameType;
                gifRequest.startFrame = startFrame;
                gifRequest.endFrame = endFrame;
                gifRequest.bounds = imageSelection;
                gifRequest.upperText = upperTextView.getText().toString();
                gifRequest.lowerText = lowerTextView.getText().toString();

                // The request travels to the dialog as the "args" parcelable. The tag lets
                // onCreate find the dialog again after recreation.
                Bundle dialogBundle = new Bundle();
                dialogBundle.putParcelable("args", gifRequest);
                resultDialog = new GifResultDialog();
                resultDialog.setArguments(dialogBundle);
                resultDialog.show(getSupportFragmentManager(), "gif_result_dialog");
            }
        });

        analytics = new LocalyticsSession(getApplicationContext());
        analytics.open();
        analytics.upload();

        // Both extras must be present, since contentItem and listId are used right away to look up
        // the saved video time.
        contentItem = (StandardizedDataItem) getIntent().getSerializableExtra("data");
        listId = (TemporalVideoData.AssociatedListViewId) getIntent().getSerializableExtra("listId");
        videoTimeMs = TemporalVideoData.getInstance().getVideoTime(listId,contentItem.contentType, contentItem.id);
        // Whole seconds of video, rounded up. For example, 100 frames at 24 per second gives 4.17,
        // so 5 seconds.
        videoSeconds = (int) Math.ceil(contentItem.numFrames / 24.0);
        // A fresh start selects the default range from the seek bar's minimum. After recreation,
        // the saved range values are used, and loadFrameSet recomputes startFrame and endFrame
        // from them.
        if (savedInstanceState == null) {
            rangeSeekBar.setSelectedMaxValue(defaultRangeMax);
            loadFrameSet(videoTimeMs, rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
        } else {
            startFrame = savedInstanceState.getInt("start_frame");
            endFrame = savedInstanceState.getInt("end_frame");
            int minRangeValue = savedInstanceState.getInt("range_seeker_minimum");
            int maxRangeValue = savedInstanceState.getInt("range_seeker_maximum");
            loadFrameSet(videoTimeMs, minRangeValue, maxRangeValue);
        }

        // After recreation the dialog may still be showing; keep a reference so the publish
        // callbacks can update it. It is null if no dialog exists.
        resultDialog = (GifResultDialog) getSupportFragmentManager().findFragmentByTag("gif_result_dialog");
    }

    /**
     * Holds the last motion range (x = min, y = max) saved on entering still mode, so its length
     * can be restored.
     */
    private final Point rangeSelection = new Point();

    /**
     * Still to motion restores the saved range length starting at the current min, and shifts the
     * range left if it would pass the bar's end. For example, with a saved (10, 34), min 60 and
     * absolute max 72: length 24, max = min(84, 72) = 72, min = 72 - 24 = 48. If still mode was
     * reached by dragging, the saved range is (0, 0) and the length falls back to 1.
     */
    private void toggleStillMode() {
        int minVal = rangeSeekBar.getSelectedMinValue();
        int maxVal = rangeSeekBar.getSelectedMaxValue();
        if (stillMode) {
            stillMode = false;
            stillMotionButton.setText(getString(R.string.gif_maker_range_toggle_gif));
            int rangeDiff = Math.max(1, rangeSelection.y - rangeSelection.x);
            maxVal = Math.min(minVal + rangeDiff, rangeSeekBar.getAbsoluteMaxValue());
            minVal = Math.max(maxVal - rangeDiff, rangeSeekBar.getAbsoluteMinValue());
            rangeSeekBar.setSelectedMinValue(minVal);
            rangeSeekBar.setSelectedMaxValue(maxVal);
            loadFrameSet(videoTimeMs, rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
        } else {
            // Motion to still saves the current range and collapses it onto its min value.
            rangeSelection.set(minVal, maxVal);
            stillMode = true;
            stillMotionButton.setText(getString(R.string.gif_maker_range_toggle_still));
            rangeSeekBar.setSelectedMaxValue(minVal);
            loadFrameSet(videoTimeMs, rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
        }
    }

    /**
     * Posted rather than run directly, so it goes through the same handler queue as the delayed
     * hide.
     */
    private void hideControlsNow() {
        uiHandler.post(hideControlsRunnable);
    }

    private void hideControlsDelayed() {
        // Hides after one second; showControls cancels this when the controls are already up.
        uiHandler.postDelayed(hideControlsRunnable, 1000);
    }

    private final Handler uiHandler = new Handler();
    private boolean controlsVisible = false;
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            controllerView.setTranslationY(0);
            controlsLayout.setTranslationY(0);
            controlsVisible = false;
        }
    };

    /**
     * If the controls are already shown, only a pending delayed hide is cancelled, so they stay
     * visible.
     */
    private void showControls() {
        if (!controlsVisible) {
            controllerView.setTranslationY(controlsTranslationY);
            controlsLayout.setTranslationY(controlsTranslationY);
            controlsVisible = true;
        } else {
            uiHandler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * Requests the frames for [minValue, maxValue] after the second that contains videoTimeMs.
     * Only the newest request matters: the previous task is cancelled, and the old animation is
     * stopped and replaced by its first frame while new frames load.
     */
    private void loadFrameSet(int videoTimeMs, Integer minValue, Integer maxValue) {
        if (frameSetTask != null) {
            frameSetTask.cancel(this, 0, null);
        }

        if (gifAnimation != null) {
            gifAnimation.stop();
            cropView.setImageDrawable(gifAnimation.getFrame(0));
            final int count = gifAnimation.getNumberOfFrames();
            // Detach the callbacks of the remaining frames so the old animation can be released
            for (int i = 1; i < count; i++) {
                gifAnimation.getFrame(i).setCallback(null);
            }
            gifAnimation = null;
        }

        // Time is cut to whole seconds, and frames are numbered from 1. For example, 2500 ms with
        // range 3 to 27 gives 1 + 2 * 24 = 49, so start 52 and end 76, each capped at numFrames.
        // If both caps apply, the request shrinks to one frame.
        int videoStartFrame = 1 + (videoTimeMs / 1000) * 24;
        startFrame = Math.min(videoStartFrame + minValue, contentItem.numFrames);
        endFrame = Math.min(videoStartFrame + maxValue, contentItem.numFrames);

        int numFrames = endFrame - startFrame + 1;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(numFrames);
        progressBar.setProgress(0);

        // The pre-incremented id is what the download callbacks compare against requestId.
        frameSetTask = ContentManagement.getFrameSet(this, callbacks,
                ContentServiceManagement.GroupIds.GIF_MAKER, ++requestId,
                contentItem.frameset, startFrame, numFrames, contentItem.frameType,
                frameDownloadCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        callbacks.onSaveInstanceState(outState);
        // These keys are read back in onCreate when savedInstanceState is not null.
        outState.putInt("range_seeker_minimum", rangeSeekBar.getSelectedMinValue());
        outState.putInt("range_seeker_maximum", rangeSeekBar.getSelectedMaxValue());
        outState.putInt("start_frame", startFrame);
        outState.putInt("end_frame", endFrame);
    }

    /**
     * Aligns the view to the crop rect once the layout has happened.
     */
    private <T extends View & CropListener> void alignToCrop(final T view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before aligning, so alignment runs once per call. The
                // method was renamed in Jelly Bean, hence the two branches.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Both steps run so the view both moves to and settles on the current crop rect.
                view.onCropChange(cropView, cropView.getScreenCoordCropRect());
                view.onCropEnd(cropView, cropView.getScreenCoordCropRect());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts an animation stopped in onPause when the activity was not finishing.
        if (gifAnimation != null) {
            gifAnimation.start();
        }
        if (controllerView != null) {
            controllerView.registerVolumeObserver();
        }
        // Grips and texts are aligned on every resume, after layout, when the crop rect has its
        // real screen position.
        alignToCrop(cornerTopLeft);
        alignToCrop(cornerTopRight);
        alignToCrop(cornerBottomLeft);
        alignToCrop(cornerBottomRight);
        alignToCrop(upperTextView);
        alignToCrop(lowerTextView);
        analytics.open();
    }

    @Override
    protected void onPause() {
        if (gifAnimation != null) {
            gifAnimation.stop();
            // The frames are released only when the activity is finishing; otherwise the animation
            // is kept for onResume to restart.
            if (isFinishing()) {
                cropView.setImageDrawable(null);
                final int count = gifAnimation.getNumberOfFrames();
                // Detach the callbacks of all frames so the animation can be released
                for (int i = 0; i < count; i++) {
                    gifAnimation.getFrame(i).setCallback(null);
                }
                gifAnimation = null;
            }
        }

        if (controllerView != null) {
            controllerView.unregisterVolumeObserver();
        }
        // Saves the current position so reopening this item starts at the same time.
        TemporalVideoData.getInstance().setVideoTime(listId, contentItem.contentType, contentItem.id, videoTimeMs);
        analytics.close();
        analytics.upload();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (callbacks != null) {
            callbacks.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * The publish callbacks assume resultDialog is set, either by the publish click or by the
     * lookup in onCreate. An analytics failure is caught and logged so it does not stop the
     * publish flow.
     */
    @Override
    public void onPollStarted() {
        resultDialog.setUiState(GifResultDialog.PublishUiState.AWAITING_GIF);
        if (analytics != null) {
            try {
                analytics.tagEvent("GIF Maker Completed");
            } catch (RuntimeException re) {
                Log.e(TAG, "Localytics fail tagging gif complete event", re);
            }
        }
    }

    @Override
    public void onPollProgress(int value) {
    }

    @Override
    public void onPollCancelled(GifPublishFragment.GifPollResult result) {
        // A missing result is reported with status -1.
        int resultCode = result != null ? result.statusCode : -1;
        FoxAdhdUtils.showToast(ActivityGifMaker.this, getString(R.string.gif_publish_failure, resultCode));
        Log.d(TAG, "GIF Poll Failed: " + resultCode);
        resultDialog.dismiss();
    }

    @Override
    public void onGifReady(GifPublishFragment.GifPollResult result) {
        resultDialog.showResult(result);
        Log.d(TAG, "GIF Poll Completed. Left in place");
    }

    @Override
    public void onTimeRemaining(long ms) {
        resultDialog.advanceEllipsis();
    }

    @Override
    public void onPublishFailed(String message) {
        FoxAdhdUtils.showToast(ActivityGifMaker.this, getString(R.string.gif_create_failed, message));
        Log.d(TAG, "GIF Create Failed: " + message);
        resultDialog.dismiss();
    }

    @Override
    public void onPublishCancelled(String message) {
        FoxAdhdUtils.showToast(ActivityGifMaker.this, getString(R.string.gif_create_cancelled));
        Log.d(TAG, "GIF Create Cancelled: " + message);
        resultDialog.dismiss();
    }

    /**
     * Each result is applied only if its id matches the latest request. Resetting requestId to 0
     * afterwards means no further result matches until the next loadFrameSet.
     */
    private class FrameDownloadCallback extends CallbackDownloadFrameset {
        @Override
        public void onProgressUpdate(int requestId, int percent) {
            progressBar.setProgress(percent);
        }

        @Override
        public void onReceiveFramesetSuccess(int requestId, Bitmap bmp[], int scale) {
            if (ActivityGifMaker.this.requestId == requestId) {
                ActivityGifMaker.this.requestId = 0;
                progressBar.setVisibility(View.GONE);
                gifAnimation = new AnimationDrawable();
                gifAnimation.setOneShot(false);
                // Null bitmaps extend the previous frame by 41 ms each. For example, [A, null,
                // null, B] gives A 123 ms and B 41 ms. Nulls before the first bitmap are dropped,
                // and an all-null array yields an animation with no frames.
                for (int i = 0, l = bmp.length; i < l; i++) {
                    if (bmp[i] != null) {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp[i]);
                        // Missing frames extend the display time of the preceding frame
                        int duration = 41;
                        for (int x = i; x + 1 < l && bmp[x + 1] == null; x++) {
                            duration += 41;
                        }
                        gifAnimation.addFrame(drawable, duration);
                    }
                }
                cropView.setImageDrawable(gifAnimation);
                // Stored for the publish click, which scales the crop rect by it.
                frameScale = scale;
                gifAnimation.start();
            }
        }

        @Override
        public void onReceiveFramesetFailed(int requestId, String message) {
            if (ActivityGifMaker.this.requestId == requestId) {
                ActivityGifMaker.this.requestId = 0;
                progressBar.setVisibility(View.GONE);
                FoxAdhdUtils.showToast(ActivityGifMaker.this, "Download failed. " + message);
            }
        }

        @Override
        public void onReceiveFramesetCancelled(int requestId) {
            if (ActivityGifMaker.this.requestId == requestId) {
                ActivityGifMaker.this.requestId = 0;
                progressBar.setVisibility(View.GONE);
                FoxAdhdUtils.showToast(ActivityGifMaker.this, "Download cancelled");
            }
        }
    }

    /**
     * Only one grip can be dragged at a time: activePointer holds the id of the grip being
     * dragged, or 0 when none is. Offsets are measured from the down point on that grip, and each
     * step recomputes the rect from the crop view's current rect. Returning true keeps every grip
     * event here.
     */
    private final View.OnTouchListener cornerTouchListener = new View.OnTouchListener() {
        public int activePointer = 0;
        public float startX, startY;
        private Rect lastRect = new Rect();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (activePointer == 0) {
                        activePointer = v.getId();
                        startX = event.getX();
                        startY = event.getY();
                        upperTextView.onCropStart(cropView, cropView.getScreenCoordCropRect());
                        lowerTextView.onCropStart(cropView, cropView.getScreenCoordCropRect());
                        showControls();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (v.getId() == activePointer) {
                        // resizeCornerRect changes and returns the same Rect, so lastRect is
                        // reused without allocating.
                        lastRect.set(cropView.getScreenCoordCropRect());
                        float offsetX = event.getX() - startX;
                        float offsetY = event.getY() - startY;
                        lastRect = resizeCornerRect(lastRect, offsetX, offsetY,
                                ((CropSelectCornerImage) v).getPosition());
                        cropView.setScreenCoordCropRect(lastRect);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (v.getId() == activePointer) {
                        // The up event applies the final offset, then tells the texts the crop
                        // ended and lets the controls fade.
                        lastRect.set(cropView.getScreenCoordCropRect());
                        float offsetX = event.getX() - startX;
                        float offsetY = event.getY() - startY;
                        lastRect = resizeCornerRect(lastRect, offsetX, offsetY,
                                ((CropSelectCornerImage) v).getPosition());
                        cropView.setScreenCoordCropRect(lastRect);
                        upperTextView.onCropEnd(cropView, cropView.getScreenCoordCropRect());
                        lowerTextView.onCropEnd(cropView, cropView.getScreenCoordCropRect());
                        activePointer = 0;
                        hideControlsDelayed();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture applies no final offset; it only ends the drag and
                    // re-settles the texts.
                    if (v.getId() == activePointer) {
                        activePointer = 0;
                        upperTextView.onCropEnd(cropView, cropView.getScreenCoordCropRect());
                        lowerTextView.onCropEnd(cropView, cropView.getScreenCoordCropRect());
                        hideControlsDelayed();
                    }
                    break;

            }
            return true;
        }

        private Rect resizeCornerRect(Rect rect, float offsetX, float offsetY, CropSelectCornerImage.CornerPosition position) {
            // sizeScaleMax is how much the crop can shrink before it hits defaultMinCropSize.
            // sizeScaleMin is how much it can still grow before it reaches the max crop size.
            float sizeScaleMax = rect.width() - CropView.defaultMinCropSize;
            float sizeScaleMin = cropView.getMaxCropSize() - rect.width();
            // The resize step is the smaller of the two offsets, carrying the sign of offsetX.
            float sizeScale = Math.min(Math.abs(offsetX), Math.abs(offsetY)) * Math.signum(offsetX);
            float delta;

            switch (position) {
                case TOP_LEFT:
                    if (Math.signum(offsetX) == Math.signum(offsetY)) {
                        // only resize in the opposite corner direction
                        delta = sizeScale > 0 ? Math.min(sizeScaleMax, sizeScale) : Math.max(-sizeScaleMin, sizeScale);
                        // For the left corners a positive delta moves the left edge inward and
                        // shrinks the rect. For example, with width 300, minimum 100 and maximum
                        // 500, a drag of (+50, +80) gives delta 50 and width 250, while (-300,
                        // -260) gives delta -200 and width 500.
                        rect.left = (int) (delta + rect.left);
                        // Height is set equal to the new width with the bottom edge fixed, so the
                        // crop stays square and grows or shrinks upward.
                        rect.top = rect.bottom - rect.width();
                    }
                    break;
                case TOP_RIGHT:
                    // Right corners move the right edge, so a negative delta shrinks (limited by
                    // sizeScaleMax) and a positive one grows (limited by sizeScaleMin). TOP_RIGHT
                    // needs opposite signs, as for a drag up and to the right.
                    if (Math.signum(offsetX) != Math.signum(offsetY)) {
                        delta = sizeScale < 0 ? Math.max(-sizeScaleMax, sizeScale) : Math.min(sizeScaleMin, sizeScale);
                        rect.right = (int) (delta + rect.right);
                        rect.top = rect.bottom - rect.width();
                    }
                    break;
                case BOTTOM_LEFT:
                    // Down-left drags (opposite signs) move the left edge; the top stays fixed and
                    // the bottom follows the width.
                    if (Math.signum(offsetX) != Math.signum(offsetY)) {
                        delta = sizeScale > 0 ? Math.min(sizeScaleMax, sizeScale) : Math.max(-sizeScaleMin, sizeScale);
                        rect.left = (int) (delta + rect.left);
                        rect.bottom = rect.top + rect.width();
                    }
                    break;
                case BOTTOM_RIGHT:
                    // Same-sign drags move the right edge, with the top fixed, so the square grows
                    // down and to the right.
                    if (Math.signum(offsetX) == Math.signum(offsetY)) {
                        delta = sizeScale < 0 ? Math.max(-sizeScaleMax, sizeScale) : Math.min(sizeScaleMin, sizeScale);
                        rect.right = (int) (delta + rect.right);
                        rect.bottom = rect.top + rect.width();
                    }
                    break;
            }

            return rect;
        }
    };

    /**
     * Lets the video controller work over a frame preview: nothing plays, so start and pause do
     * nothing and isPlaying is false. Seeking changes videoTimeMs and reloads the frame range.
     */
    class VideoControllerMediaPlayer implements VideoControllerView.MediaPlayerControl {

        @Override
        public void start() {
        }

        @Override
        public void pause() {
        }

        @Override
        public int getDuration() {
            // Duration is built from whole seconds, so it can run past the last frame by up to a
            // second.
            return videoSeconds * 1000;
        }

        @Override
        public int getCurrentTimePosition() {
            return videoTimeMs;
        }

        @Override
        public void seekTo(int pos) {
            // The position is clamped so that a full frame range still fits before the end of the
            // duration, and to 0 if the video is shorter than timeMarginMs.
            pos = Math.max(0, Math.min(pos, getDuration() - timeMarginMs));
            videoTimeMs = pos;
            loadFrameSet(videoTimeMs, rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean isFullScreen() {
            return false;
        }

        @Override
        public void toggleFullScreen() {
            // The full-screen button closes the maker, returning RESULT_OK with the minimize
            // action for the caller to act on.
            setResult(RESULT_OK, new Intent("activitygifmaker.action.minimize"));
            finish();
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }
    }
}
