/*
 * Shows a GIF item inside the shared detail wrapper: a web view for the image and an optional
 * description below it, both inflated from one layout and placed into the wrapper's content frame.
 * A touch listener on the web view detects a double tap by comparing each new press with the
 * copies it keeps of the previous press and release. A quick double tap likes the item through the
 * wrapper's onLikeClicked, but only when the session holds no like for it yet. setContent first
 * lets the wrapper bind likes and comments, then hands the GIF URL to the web view and updates the
 * description.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.CustomFontTextView;

public class WidgetDetailGif extends WidgetDetailWrapper {
    private static final String logTag = WidgetDetailWrapper.class.getName();
    private WidgetWebViewCustom gifWebView;
    private CustomFontTextView descriptionView;


    public WidgetDetailGif(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public WidgetDetailGif(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public WidgetDetailGif(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    /**
     * Fairly standard initializing of view.  Sets event listeners for touch, etc
     */
    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // Inflated without attaching; setContentView then puts it into the wrapper's content
        // frame, replacing whatever was there.
        View rootView = LayoutInflater.from(context).inflate(R.layout.gif_detail, this, false);
        gifWebView = (WidgetWebViewCustom) rootView.findViewById(R.id.gif_webview);
        descriptionView = (CustomFontTextView) rootView.findViewById(R.id.gif_description);

        setContentView(rootView);

        gifWebView.setBackgroundColor(Color.TRANSPARENT);
        gifWebView.setBackgroundResource(R.drawable.empty_image_background);

        // The slop is scaled to the screen density, so the same finger distance allows the same
        // movement on any display.
        final int doubleTapSlop = ViewConfiguration.get(context).getScaledDoubleTapSlop();

        gifWebView.setOnTouchListener(new View.OnTouchListener() {
            private boolean doubleTapPending;
            private final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
            // Squared once so each check compares squared distances and needs no square root.
            final int slopSquared = doubleTapSlop * doubleTapSlop;
            private MotionEvent prevDown;
            private MotionEvent prevUp;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Decided on the press, before prevDown is replaced, because the check
                        // needs the previous press and release; the release below then only checks
                        // how long this second press lasted.
                        doubleTapPending = isDoubleTap(prevDown, prevUp, motionEvent);
                        if (prevDown != null)
                            prevDown.recycle();
                        // The framework reuses event objects after dispatch, so a copy is kept,
                        // and the older copy is recycled first.
                        prevDown = MotionEvent.obtain(motionEvent);
                        break;
                    // A cancelled gesture drops both stored events, so the next press cannot pair
                    // with them.
                    case MotionEvent.ACTION_CANCEL:
                        if (prevDown != null) {
                            prevDown.recycle();
                            prevDown = null;
                        }
                        if (prevUp != null) {
                            prevUp.recycle();
                            prevUp = null;
                        }
                        doubleTapPending = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        final long duration = motionEvent.getEventTime() - motionEvent.getDownTime();
                        // Example: with a 300 ms timeout, a second press held for 120 ms counts,
                        // while one held for 400 ms does not.
                        if (doubleTapPending && duration < doubleTapTimeout) {
                            Log.d(logTag, "doubletap");
                            StandardizedDataItem data = getData();
                            // A double tap only ever adds a like: onLikeClicked toggles, so it is
                            // skipped when the item is already liked. onLikeClicked throws if no
                            // user action listener has been set.
                            if (!UserSession.getInstance().hasLike(data.contentType, data.id)) {
                                Log.d(logTag, "doubletap liked");
                                onLikeClicked(gifWebView);
                            }
                        }
                        doubleTapPending = false;
                        if (prevUp != null)
                            prevUp.recycle();
                        prevUp = MotionEvent.obtain(motionEvent);
                        break;
                }
                // Returning true consumes every event, so the web view's own touch handling never
                // sees these touches.
                return true;
            }

            private boolean isDoubleTap(final MotionEvent prevDown, final MotionEvent prevUp, final MotionEvent nowDown) {
                if (prevDown == null || prevUp == null || nowDown == null)
                    return false;

                // Measured from the previous release to this new press.
                if (nowDown.getEventTime() - prevUp.getEventTime() > doubleTapTimeout) {
                    // not fast enough
                    Log.d(logTag, "Too slow for double tap. Exceeds " + doubleTapTimeout);
                    return false;
                }

                // Distance is taken between the two presses, in whole pixels. Example: a slop of
                // 100 gives 10000, and deltas of 60 and 70 give 3600 + 4900 = 8500, so the tap
                // still counts.
                int deltaX = (int) prevDown.getX() - (int) nowDown.getX();
                int deltaY = (int) prevDown.getY() - (int) nowDown.getY();
                boolean canBeDoubleTap = deltaX * deltaX + deltaY * deltaY < slopSquared;
                if (!canBeDoubleTap)
                    Log.d(logTag, "Too much movement for a double tap. Exceeds " + slopSquared);
                return canBeDoubleTap;
            }
        });
    }

    @Override
    public void setContent(StandardizedDataItem item) {
        super.setContent(item);

        // Hide the webview while a new gif is assigned, until it is loaded
        Log.d(logTag, "setContent: hide gif until loaded");
        gifWebView.setVisibility(View.INVISIBLE);
        gifWebView.setGifURL(item.imageUrl);

        // A missing or empty description is set to GONE so it takes no layout space.
        if (item.description != null && item.description.length() > 0) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(item.description);
        } else
            descriptionView.setVisibility(View.GONE);
    }
}
