/*
 * Callback receiving a loaded page's items, cache origin and whether paging finished.
 */
package com.talletec.android.tsllib;

import java.util.ArrayList;

public interface PageLoadListener<ListItemViewType> {

    public void onPageLoaded(boolean fromCache, boolean finished, ArrayList<ListItemViewType> newItems);
}
