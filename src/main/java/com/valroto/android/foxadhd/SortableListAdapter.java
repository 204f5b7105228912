/*
 * Base for adapters whose pages are requested with a sort order, which starts as LATEST. Setting a
 * different order clears the items and reloads from offset 0 through the subclass's loadPage.
 * Setting the same order does nothing.
 */
package com.valroto.android.foxadhd;

import android.content.Context;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;

public abstract class SortableListAdapter<ContentType> extends AbstractContentList<ContentType> {
    private static final String logTag = SortableListAdapter.class.getName();

    private FoxAdhdUtils.SortType sortType = FoxAdhdUtils.SortType.LATEST;

    public SortableListAdapter(Context context, ContentServiceManagement.GroupIds groupIds, TemporalVideoData.AssociatedListViewId associatedListViewId) {
        super(context, groupIds, associatedListViewId);
    }

    public FoxAdhdUtils.SortType getSortType() {
        return sortType;
    }

    public void setSortType(FoxAdhdUtils.SortType sortType) {
        if (sortType != this.sortType) {
            this.sortType = sortType;
            clearItems();
            loadPage(0);
        }
    }

    /**
     * An offset of 0 means starting over. Subclasses read getSortType when they build each
     * request.
     */
    protected abstract void loadPage(int offset);
}
