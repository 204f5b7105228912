package com.talletec.android.tsllib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view for a PagingAdapter that shows a loading footer while the adapter loads its next
 * page.
 *
 * The adapter's one PagingStateListener belongs to the list's owner, so the list asks the adapter
 * itself: after each layout (a page load starts when the last row is bound) and, while the footer
 * shows, every LOADING_CHECK_MS until the load ends, with or without new rows.
 */
public class IncrementalListView extends ListView {
    private static final int LOADING_CHECK_MS = 200;

    private View loadingView;
    private PagingAdapter pagingAdapter;

    public IncrementalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the footer inflated from layoutId, hidden until a page loads.
     */
    public void setLoadingViewResource(Context context, int layoutId) {
        // The footer row stays; the loading view inside it is hidden, leaving the row empty.
        FrameLayout footer = new FrameLayout(context);
        // Inflating against the footer, without attaching, lets the view's layout attributes apply
        // before it is added.
        loadingView = LayoutInflater.from(context).inflate(layoutId, footer, false);
        loadingView.setVisibility(GONE);
        footer.addView(loadingView);
        // Passing false for isSelectable keeps the footer row from being selected or clicked.
        addFooterView(footer, null, false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other kind of adapter leaves pagingAdapter null, so the footer never shows.
        pagingAdapter = adapter instanceof PagingAdapter ? (PagingAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Footer changes wait for the layout pass to end.
        removeCallbacks(loadingCheck);
        post(loadingCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the repeating check so it does not outlive the window.
        removeCallbacks(loadingCheck);
        super.onDetachedFromWindow();
    }

    private final Runnable loadingCheck = new Runnable() {
        @Override
        public void run() {
            // Without a footer there is nothing to show or hide.
            if (loadingView == null) {
                return;
            }
            boolean loading = pagingAdapter != null && pagingAdapter.isLoading();
            loadingView.setVisibility(loading ? VISIBLE : GONE);
            if (loading) {
                // The check re-posts itself only while loading. Once a load ends the footer hides
                // and checking waits for the next layout.
                postDelayed(this, LOADING_CHECK_MS);
            }
        }
    };
}
