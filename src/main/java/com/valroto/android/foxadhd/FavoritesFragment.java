/*
 * Shows a pull-to-refresh list of items fetched ten at a time with the USER_FAVORITES request
 * type, sorted LATEST, through a nested VideoDetailAdapter subclass tied to LIKED_LIST_ID.
 * Download results come back through favoritesCallback, and loading changes are posted to a
 * Handler that toggles a loading view and a tappable message view. Between onResume and onPause
 * the fragment also listens for drawer broadcasts and keeps a LocalyticsSession open. Video event
 * records are flushed into that session before it is closed and uploaded. Playback is stopped when
 * the drawer closes or the fragment stops being visible to the user, and ads are also stopped in
 * the second case.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadJsonFavorites;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.PagingAdapter;
import com.talletec.android.tsllib.PagingStateListener;
import com.talletec.android.tsllib.SlidingDrawer;
import com.telly.groundy.CallbacksManager;

public class FavoritesFragment extends ListFragment implements AbsListView.OnScrollListener {

    private static final String TAG = FavoritesFragment.class.getName();

    /**
     * The Handler binds to the Looper of the thread that constructs the fragment, and
     * loading-state updates are posted to it.
     */
    private final Handler handler = new Handler();

    private FavoritesAdapter adapter;
    private View loadingView;
    private TextView userMessageView;
    private CallbacksManager callbacksManager;
    /**
     * Created in each onResume and closed and uploaded in the matching onPause, so it is only
     * valid between those two calls.
     */
    private LocalyticsSession localyticsSession;

    private final BroadcastReceiver drawerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "drawer transition broadcast received");
            // Only the SlidingDrawer state-change action with isOpen false stops playback. A
            // missing isOpen extra defaults to false and so also counts as closing.
            if ("com.talletec.SlidingDrawer.DrawerStateChange".equals(intent.getAction()) && !intent.getBooleanExtra("isOpen", false)) {
                // The drawer is closing, stop video playback
                adapter.stopPlayback();
            }
        }
    };

    /**
     * Each success clears the adapter before passing in the result, so only the latest response is
     * shown. Failure and cancellation report an unsuccessful page with no data.
     */
    private final CallbackDownloadJsonFavorites favoritesCallback = new CallbackDownloadJsonFavorites() {
        @Override
        public void onReceiveFavoritesSuccess(String requestIdentifier, int groupIdentifier, StandardizedDataList resultJson) {
            adapter.clearItems();
            adapter.onPageLoaded(true, true, resultJson);
        }

        @Override
        public void onReceiveFavoritesFailed(String requestIdentifier, int groupIdentifier) {
            adapter.onPageLoaded(false, true, null);
        }

        @Override
        public void onReceiveFavoritesCancelled(String requestIdentifier, int groupIdentifier) {
            adapter.onPageLoaded(false, true, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An adapter already attached by this point receives the newly created manager too.
        callbacksManager = CallbacksManager.init(savedInstanceState);
        if (getListAdapter() != null)
            ((AbstractContentList)getListAdapter()).setCallbacksManager(callbacksManager);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter exists here because onActivityCreated runs before onResume.
        adapter.resume();

        // The receiver is registered only while resumed and unregistered in onPause, so drawer
        // broadcasts are ignored while paused.
        SlidingDrawer.registerStateReceiver(getActivity(), drawerStateReceiver);

        // A fresh session is opened on every resume, because onPause closes the previous one.
        localyticsSession = new LocalyticsSession(getActivity().getApplicationContext());
        localyticsSession.open();
    }

    @Override
    public void onPause() {
        // adapter.pause() runs before the receiver is unregistered and the session is closed.
        adapter.pause();

        SlidingDrawer.unregisterStateReceiver(getActivity(), drawerStateReceiver);

        // A RuntimeException while flushing is logged and swallowed, so the session is still
        // closed and uploaded.
        try {
            VideoEventTagger.getInstance().flushRecords(localyticsSession);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed during localytics update", e);
        }
        localyticsSession.close();
        localyticsSession.upload();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retValue = inflater.inflate(R.layout.list_frag_common, container, false /* attachToRoot */);

        // Both views are cached for setLoadingState.
        loadingView = retValue.findViewById(R.id.loading);
        userMessageView = (TextView) retValue.findViewById(R.id.user_message);

        return retValue;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here because its constructor passes getView() to ItemActionHandler,
        // and the view exists only after onCreateView.
        adapter = new FavoritesAdapter();
        setListAdapter(adapter);

        final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh);
        // The adapter gets the inner ListView from the pull-to-refresh wrapper.
        adapter.setListView(pullToRefreshView.getRefreshableView());

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                final ListView listView = refreshView.getRefreshableView();
                final AbstractContentList foxAdapter = findFoxAdapter(listView.getAdapter());
                if (null != foxAdapter) {
                    Log.v(TAG, "pulled to refresh");

                    // Display loading indicator
                    setLoadingState(true);

                    // Position 0 is requested before the adapter is cleared, so the request is in
                    // place when the list reloads.
                    foxAdapter.requestReposition(0);

                    // Reload adapter
                    foxAdapter.clear();

                    // onRefreshComplete is posted so it runs after this onRefresh call returns.
                    pullToRefreshView.post(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefreshView.onRefreshComplete();
                        }
                    });

                } else
                    Log.e(TAG, "Failed to find the necessary ListAdapter");
            }
        });
        final ListView listView = getListView();
        // Make sure that the list view does not completely overlap the action bar
        listView.setPadding(listView.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.action_bar_height), listView.getPaddingRight(), getResources().getDimensionPixelOffset(R.dimen.footer_bar_height));
        // Rows may draw into the padding and scroll beneath the bars, while the first and last
        // rows can still rest clear of them.
        listView.setClipToPadding(false);
        listView.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        // Catch scroll events and pass them to the adapter
        listView.setOnScrollListener(this);

        // The window pans and does not resize when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // The asserts run only when assertions are enabled. They require a single assignment and
        // an AbstractContentList.
        assert (null == getListAdapter());
        assert (adapter instanceof AbstractContentList);

        // Set the callback manager, if we have one
        if (adapter != null) {
            ((AbstractContentList)adapter).setCallbacksManager(callbacksManager);
            // The loading view is set from the adapter's current state before super.setListAdapter
            // runs.
            setLoadingState(((AbstractContentList)adapter).isLoading());
        }

        super.setListAdapter(adapter);

        if (adapter != null) {
            ((AbstractContentList) adapter).setListener(new PagingStateListener() {
                @Override
                public void onLoadingChanged(PagingAdapter pagingAdapter, final boolean isLoading) {

                    // Each reported change is posted through handler, so the view update runs on
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            setLoadingState(isLoading);
                        }
                    });

                }
            });
        }
    }

    /**
     * When not loading, the message view is shown, and tapping it shows the spinner and clears the
     * adapter to trigger a reload. Before the view exists, the call only logs.
     */
    public void setLoadingState(boolean isLoading) {

        if (getView() != null) {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
                userMessageView.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);

                userMessageView.setVisibility(View.VISIBLE);
                userMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Try to reload the list
                        setLoadingState(true);
                        ((AbstractContentList)getListAdapter()).clear();
                    }
                });
            }
        } else
            Log.v(TAG, "Cannot change empty state because view not created yet");
    }

    @Override
    public void onDestroy() {
        // The callbacks manager is shut down before the superclass destroy runs.
        callbacksManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The null check covers calls made before onActivityCreated has created the adapter.
        // Becoming visible does nothing here, and hiding the fragment stops both video playback
        // and ads.
        if (!isVisibleToUser && adapter != null) {
            adapter.stopPlayback();
            AdManager.getInstance().stopAds();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Unwraps at most four HeaderViewListAdapter layers, because the counter passes for 0 through
     * 3. It returns null, with a warning, if the innermost adapter is not an AbstractContentList.
     */
    private AbstractContentList findFoxAdapter(ListAdapter inputAdapter) {
        AbstractContentList retValue = null;

        int iterationCount = 0;
        ListAdapter adapter = inputAdapter;
        while (adapter instanceof HeaderViewListAdapter && iterationCount++ < 4)
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();

        if (adapter instanceof AbstractContentList)
            retValue = ((AbstractContentList)adapter);
        else
            Log.w(TAG, "Cannot notify adapter of scroll movement because adapter type unknown.");

        return retValue;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't care
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Unlike the pull-to-refresh path, scroll events go straight to the stored adapter field
        // without unwrapping the view's adapter.
        if (adapter != null)
            adapter.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private class FavoritesAdapter extends VideoDetailAdapter {

        public FavoritesAdapter() {

            // The context, the PROFILE group, a login-prompting ItemActionHandler and
            // LIKED_LIST_ID go to VideoDetailAdapter.
            super(FavoritesFragment.this.getActivity(),/*context*/
                    ContentServiceManagement.GroupIds.PROFILE,
                    new ItemActionHandler(FavoritesFragment.this.getActivity(), FavoritesFragment.this.getFragmentManager(), FavoritesFragment.this.getView(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LoginRequestBroadcasts.sendLoginRequest(FavoritesFragment.this.getActivity());
                                }
                            }
                    ),
                    TemporalVideoData.AssociatedListViewId.LIKED_LIST_ID);
        }

        @Override
        protected void loadPage(int offset) {
            // Ten items are requested per page, starting at the given offset.
            final int favoritesLoadingCount = 10;

            // The loading state starts before the request so that any callback finds it already
            // set.
            startLoading();
            ContentManagement.getJsonList(getContext(),
                    getCallbacksManager(),
                    ContentServiceManagement.RequestType.USER_FAVORITES,
                    getGroupIds(),
                    0L,
                    favoritesLoadingCount,
                    FoxAdhdUtils.SortType.LATEST,
                    offset,
                    favoritesCallback);
        }
    }

}
