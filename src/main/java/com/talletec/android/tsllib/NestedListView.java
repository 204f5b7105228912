package com.talletec.android.tsllib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List view placed inside a row of an outer scrolling list. It claims each gesture that starts on
 * it, so the outer list does not take the drag over and the inner list scrolls.
 */
public class NestedListView extends ListView {

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The claim lasts until the gesture ends; ancestors clear it on the next down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The request travels up through every ancestor, not just the direct parent.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The claim does not change how the list itself handles the event.
        return super.dispatchTouchEvent(event);
    }
}
