/*
 * Shows the series feed: the constructor picks the common list layout through the layout_id
 * argument, and onActivityCreated installs a ShowsListAdapter for the series group. The adapter
 * gets the analytics session that TrackedListFragment created.
 */
package com.valroto.android.foxadhd;

import android.os.Bundle;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;

public class ShowsListFragment extends TrackedListFragment {

    private static final String TAG = ShowsListFragment.class.getName();

    public ShowsListFragment() {
        final Bundle args = new Bundle();
        args.putInt("layout_id", R.layout.list_frag_common);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The superclass call above has already created the session, so getLocalyticsSession
        // returns it here and not null.
        final ShowsListAdapter showsAdapter = new ShowsListAdapter(getActivity(), ContentServiceManagement.GroupIds.SERIES, TemporalVideoData.AssociatedListViewId.SHOWS_LIST_ID);
        setListAdapter(showsAdapter);

        //attach the localytics session to the adapter for tracking purposes.
        showsAdapter.setLocalyticsSession(getLocalyticsSession());
    }
}
