/*
 * A WebView that cannot be clicked, long-clicked or focused, but reports short, nearly stationary
 * taps to its own stored click listener. onTouchEvent records where a gesture starts and marks it
 * as moved once it drifts more than 10 pixels on either axis. On release, it calls the listener
 * only if the gesture did not move and lasted under 1000 ms. Every event is still passed on to the
 * WebView.
 */
package com.talletec.android.tsllib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A version of {@link WebViewCustomError} that is neither clickable nor focusable,
 * but reacts to taps by calling an OnClickListener.
 */
@SuppressWarnings("unused")
public class WebViewCustomErrorAndClickable extends WebViewCustomError {
	private static final String TAG = WebViewCustomErrorAndClickable.class.getName();
	private float downX;
	private float downY;
	/**
	 * Set by ACTION_MOVE and cleared on each ACTION_DOWN.
	 */
	private boolean moved;
	/**
	 * Kept here instead of passing it to View, so clicks fire only from the tap check in
	 * onTouchEvent.
	 */
	private OnClickListener clickListener;

	public WebViewCustomErrorAndClickable(Context context) {
    	super(context);
		disableInteraction(context, null, 0);
    }

    public WebViewCustomErrorAndClickable(Context context, AttributeSet attrs) {
    	super(context, attrs);
		disableInteraction(context, attrs, 0);
    }

    public WebViewCustomErrorAndClickable(
    		Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
		disableInteraction(context, attrs, defStyle);
    }

    public WebViewCustomErrorAndClickable(
		    Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
    	super(context, attrs, defStyle, privateBrowsing);
		disableInteraction(context, attrs, defStyle);
    }

	private void disableInteraction(Context context, AttributeSet attrs, int defStyle) {
		setClickable(false);
		setLongClickable(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	switch (ev.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		moved = false;
    		downX = ev.getX();
    		downY = ev.getY();
    		break;

    	case MotionEvent.ACTION_MOVE:
    		// Example: a touch down at (100,100) that moves to (105,112) drifts 12 on y, which is
    		// more than 10, so the tap is cancelled.
    		if (Math.abs(ev.getX() - downX) > 10 || Math.abs(ev.getY() - downY) > 10) {
    			moved = true;
    		}
    		break;

    	case MotionEvent.ACTION_UP:
    		// The event time minus the down time is the gesture length in ms, so a 1200 ms press
    		// is not a tap.
    		if (!moved && (ev.getEventTime() - ev.getDownTime() < 1000)) {
    			if (clickListener != null) {
    				clickListener.onClick(this);
    			}
    		}
    		break;
    	}

    	super.onTouchEvent(ev);
        // Returns true whatever the superclass returns, so this view keeps getting the rest of the
        // gesture after ACTION_DOWN.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
    	clickListener = l;
    }
}
