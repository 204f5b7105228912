/*
 * Frame layout that consumes every touch event reaching its own onTouchEvent, so touches its
 * children leave unhandled stop here instead of falling through to the parent or to sibling views
 * drawn below it.
 */
package com.valroto.android.foxadhd.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FrameLayoutClickBlocking extends FrameLayout {

    public FrameLayoutClickBlocking(Context context) {
        super(context);
    }

    public FrameLayoutClickBlocking(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutClickBlocking(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true claims the gesture, so the later events of that gesture are also
        // delivered here.
        return true;
    }
}
