/*
 * Shows the shorts feed: the constructor passes the sortable list layout in the layout_id
 * argument, and onActivityCreated installs a ShortsListAdapter for the shorts group. Analytics and
 * stopping content come from TrackedListFragment.
 */
package com.valroto.android.foxadhd;

import android.os.Bundle;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;

public class ShortsListFragment extends TrackedListFragment {
    public ShortsListFragment() {
        final Bundle args = new Bundle();
        args.putInt("layout_id", R.layout.list_frag_sortable);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(new ShortsListAdapter(getActivity(),
                        ContentServiceManagement.GroupIds.SHORTS,
                        TemporalVideoData.AssociatedListViewId.SHORTS_LIST_ID));
    }
}
