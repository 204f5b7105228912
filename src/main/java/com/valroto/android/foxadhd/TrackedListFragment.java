/*
 * Base for feed list fragments that adds analytics and content stopping to FeedListFragment. It
 * creates and opens a session in onActivityCreated, opens it again in onResume, and in onPause
 * flushes recorded video events into it, then closes and uploads it. Subclasses get the session
 * through getLocalyticsSession once super.onActivityCreated has run. While resumed it listens for
 * drawer broadcasts: an opening drawer, or the page being hidden, calls stopContent, which stops a
 * ContentHost adapter's content and always stops ads.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;

import com.valroto.android.foxadhd.ads.AdManager;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.SlidingDrawer;

public class TrackedListFragment extends FeedListFragment {

    private static final String TAG = TrackedListFragment.class.getName();

    private LocalyticsSession localyticsSession;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs before onResume, so the session exists when onResume opens it; on
        // first start it is opened twice.
        localyticsSession = new LocalyticsSession(getActivity().getApplicationContext());
        localyticsSession.open();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed; onPause unregisters it first.
        SlidingDrawer.registerStateReceiver(getActivity(), drawerStateReceiver);

        localyticsSession.open();
    }

    @Override
    public void onPause() {
        SlidingDrawer.unregisterStateReceiver(getActivity(), drawerStateReceiver);

        try {
            // Flush errors are logged and swallowed, so close and upload still run.
            VideoEventTagger.getInstance().flushRecords(localyticsSession);
        }
        catch (RuntimeException e) {
            Log.e(TAG, "Failed during localytics update", e);
        }

        localyticsSession.close();
        localyticsSession.upload();

        super.onPause();
    }

    private final BroadcastReceiver drawerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "drawer transition broadcast received");
            if ("com.talletec.SlidingDrawer.DrawerStateChange".equals(intent.getAction())) {
                // Only an opening drawer stops content; a missing isOpen extra counts as closed
                // and does nothing.
                if (intent.getBooleanExtra("isOpen", false)) {
                    stopContent();
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("videoCurrentPosition", 10);
    }

    /**
     * Package-private; returns null until onActivityCreated has run.
     */
    LocalyticsSession getLocalyticsSession() {
        return localyticsSession;
    }

    /**
     * Notifies the list's content host and stops any ads.
     */
    private void stopContent() {
        ListAdapter listAdapter = getListAdapter();
        // Only adapters that are ContentHost can be told to stop content; ads are stopped either
        // way.
        if (listAdapter != null && listAdapter instanceof ContentHost) {
            ((ContentHost)listAdapter).stopContent();
        }
        AdManager.getInstance().stopAds();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called by the pager when the page is hidden, possibly before the adapter exists;
        // stopContent allows for a null adapter and still stops ads.
        if (!isVisibleToUser) {
            stopContent();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
}
