/*
 * Shows a sortable feed list whose adapter, a VideoDetailAdapter for the GIFS group, is attached
 * once the activity exists.
 */
package com.valroto.android.foxadhd;

import android.os.Bundle;
import android.view.View;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;

public class GifsFragment extends FeedListFragment {

	{
		// The instance initializer puts the list_frag_sortable layout under layout_id in the
		// arguments before any lifecycle method runs.
		final Bundle args = new Bundle();
		args.putInt("layout_id", R.layout.list_frag_sortable);
		setArguments(args);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// The superclass setup runs first so the fragment's view exists when getView() is passed
		// to ItemActionHandler.
		super.onActivityCreated(savedInstanceState);

		// Assign the adapter for the viewing of gifs
		setListAdapter(new VideoDetailAdapter(getActivity(),
				ContentServiceManagement.GroupIds.GIFS,
				new ItemActionHandler(GifsFragment.this.getActivity(), GifsFragment.this.getFragmentManager(), GifsFragment.this
						.getView(), new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						LoginRequestBroadcasts
								.sendLoginRequest(GifsFragment.this
										.getActivity());
					}
				}), TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID));
	}

}
