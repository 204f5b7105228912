/*
 * Scrolls a list fragment to the row after prevPosition when a reposition is requested, and then
 * tells the dismiss listener. If prevPosition is already the last row, it scrolls to that row
 * instead. The work is posted to the list view, so the item count is read when the runnable runs.
 */
package com.valroto.android.foxadhd;

import android.support.v4.app.ListFragment;

public class NextItemScroller implements AbstractContentList.RepositionRequestListener {
    private final ListFragment listFragment;
    private final DismissListener dismissListener;

    public NextItemScroller(ListFragment listFragment, DismissListener dismissListener) {
        this.listFragment = listFragment;
        this.dismissListener = dismissListener;
    }

    @Override
    public void onReposition(final int prevPosition) {
        listFragment.getListView().post(new Runnable() {

            @Override
            public void run() {
                int nextPosition = prevPosition;
                // For example, with 5 items a prevPosition of 4 stays 4, and a prevPosition of 2
                // becomes 3.
                if (nextPosition + 1 < listFragment.getListAdapter().getCount()) {
                    nextPosition += 1;
                }
                listFragment.getListView().smoothScrollToPositionFromTop(nextPosition, 0);
                dismissListener.onDismissed();
            }});
    }
}
