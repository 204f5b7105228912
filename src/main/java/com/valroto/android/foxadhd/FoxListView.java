/*
 * A pull-to-refresh list whose inner ListView is replaced by an IncrementalListView subclass with
 * a loading footer. The inner list passes overscroll events to the outer wrapper, and routes
 * empty-view handling through the wrapper with a callback back into the real ListView. It also
 * moves each row's video title vertically while drawing for a parallax effect.
 * IndexOutOfBoundsException thrown during drawing or touch dispatch is caught and printed instead
 * of crashing.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.talletec.android.tsllib.IncrementalListView;

public class FoxListView extends PullToRefreshListView {

    public FoxListView(Context context) {
        super(context);
    }

    public FoxListView(Context context, Mode mode) {
        super(context, mode);
    }

    public FoxListView(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    public FoxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createListView(Context context, AttributeSet attrs) {
        EpisodeListView lv = new EpisodeListView(context, attrs);
        lv.setLoadingViewResource(context, R.layout.listview_loading_footer);
        return lv;
    }

    /**
     * Non-static so it can reach the enclosing FoxListView for overscroll and empty-view calls.
     */
    class EpisodeListView extends IncrementalListView implements EmptyViewMethodAccessor {

        public EpisodeListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY,
                                       int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                       int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

            // The list's own scroll handling runs first; its result is returned unchanged after
            // the helper has been told about the overscroll.
            final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

            // let the pull-to-refresh wrapper react to the overscroll
            OverscrollHelper.overScrollBy(FoxListView.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);

            return returnValue;
        }

        // parallax effect
        @Override
        protected void dispatchDraw(Canvas canvas) {
            try {
                // Ensure we can get the first visible view
                View firstView = getChildAt(0);
                // An empty list uses 0 as the top offset.
                int top = firstView == null ? 0 : firstView.getTop();

                for (int i = 0, len = getChildCount(); i < len; i++) {
                    View child = getChildAt(i);

                    View v = child.findViewById(R.id.video_title);

                    if (v != null) {
                        // Estimates how far the list has scrolled, assuming every row has this
                        // child's height. For example, first visible position 3, height 200 and
                        // top -50 give h = 650.
                        int h = getFirstVisiblePosition() * child.getHeight() - top;

                        // The ratio h/(bottom+h), floored at 0.2, scales the free vertical space
                        // under the title. For example, h = 650 and bottom 150 give 0.8125; with
                        // 200 - 10 padding - 40 title = 150 px free, the offset is about 121.9.
                        float offset = (float) ((Math.max(0.2, (double) h / (child.getBottom() + h))) * (child.getHeight() - child.getPaddingTop() - v.getHeight()));
                        // Changes of 2 px or less are ignored, which avoids resetting the
                        // translation on every frame.
                        if (Math.abs(v.getTranslationY() - offset) > 2) {
                            v.setTranslationY(offset);
                        }
                    }
                }

                super.dispatchDraw(canvas);
            } catch(IndexOutOfBoundsException e) {
                // log the exception and skip this frame
                e.printStackTrace();
            }
        }
        
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            boolean returnValue = false;
            
            try {
                // A touch that throws IndexOutOfBoundsException is reported as not handled
                // (false).
                returnValue = super.dispatchTouchEvent(event);
            } catch(IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            return returnValue;
        }

        @Override
        public void setEmptyView(View emptyView) {
            // let the pull-to-refresh wrapper manage the empty view
            FoxListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // The accessor path that reaches ListView's own setEmptyView, since the override above
            // sends setEmptyView elsewhere.
            super.setEmptyView(emptyView);
        }
    }

}
