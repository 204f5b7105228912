/*
 * Shows a pull-to-refresh list whose rows come from a nested VideoDetailAdapter subclass that
 * fetches ten items at a time with the USER_POSTS request type, sorted LATEST. Results come back
 * through contributionsCallback and go into that adapter. The adapter reports loading changes
 * through a listener; each change is posted to a Handler and switches the screen between a loading
 * view and a tappable message view. Scroll events and pull-to-refresh gestures reach the adapter
 * after any HeaderViewListAdapter layers are unwrapped. The CallbacksManager is created in
 * onCreate and must exist before onActivityCreated calls setListAdapter, which hands it to the
 * adapter.
 */
package com.valroto.android.foxadhd;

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

import com.valroto.android.foxadhd.callbacks.CallbackDownloadJsonContributions;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talletec.android.tsllib.PagingAdapter;
import com.talletec.android.tsllib.PagingStateListener;
import com.telly.groundy.CallbacksManager;

public class ContributionsFragment extends ListFragment implements AbsListView.OnScrollListener {

    private static final String TAG = ContributionsFragment.class.getName();

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs the
     * fragment, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    private ContributionsAdapter adapter;
    private View loadingView;
    private TextView userMessageView;
    private CallbacksManager callbacksManager;

    /**
     * Each success clears the adapter's items before passing in the result, so the list holds only
     * the latest response and does not add it after earlier pages. Failure and cancellation both
     * report an unsuccessful page with no data.
     */
    private final CallbackDownloadJsonContributions contributionsCallback = new CallbackDownloadJsonContributions() {
        @Override
        public void onReceiveContributionsSuccess(String requestIdentifier, int groupIdentifier, StandardizedDataList resultJson) {
            adapter.clearItems();
            adapter.onPageLoaded(true, true, resultJson);
        }

        @Override
        public void onReceiveContributionsFailed(String requestIdentifier, int groupIdentifier) {
            adapter.onPageLoaded(false, true, null);
        }

        @Override
        public void onReceiveContributionsCancelled(String requestIdentifier, int groupIdentifier) {
            adapter.onPageLoaded(false, true, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An adapter already attached at this point would otherwise have no manager, so it is
        // given the new one here.
        callbacksManager = CallbacksManager.init(savedInstanceState);
        if (getListAdapter() != null)
            ((AbstractContentList)getListAdapter()).setCallbacksManager(callbacksManager);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is created in onActivityCreated, which runs before onResume, so it is set by
        // the time this line runs.
        adapter.resume();
    }

    @Override
    public void onPause() {
        adapter.pause();

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retValue = inflater.inflate(R.layout.list_frag_common, container, false /* attachToRoot */);

        // Both views are cached here so setLoadingState can toggle them without looking them up
        // again.
        loadingView = retValue.findViewById(R.id.loading);
        userMessageView = (TextView) retValue.findViewById(R.id.user_message);

        return retValue;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here and not in onCreate because its constructor passes getView()
        // to ItemActionHandler, and the view exists only after onCreateView.
        adapter = new ContributionsAdapter();
        setListAdapter(adapter);

        final PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh);
        // The adapter gets the inner ListView from the pull-to-refresh wrapper, not the wrapper
        // view.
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

                    // The adapter is asked for position 0 before it is cleared, so the request is
                    // in place when the list reloads.
                    foxAdapter.requestReposition(0);

                    // Reload adapter
                    foxAdapter.clear();

                    // onRefreshComplete is posted so it runs after this onRefresh call returns,
                    // not from inside the listener.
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
        // Setting clipToPadding to false lets rows draw inside the padding, so they scroll beneath
        // the bars while the first and last rows can still rest clear of them.
        listView.setClipToPadding(false);
        listView.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        // Catch scroll events and pass them to the adapter
        listView.setOnScrollListener(this);

        // ADJUST_PAN pans the window and does not resize it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // The asserts run only when assertions are enabled. They require that no adapter is set
        // yet and that the new one is an AbstractContentList.
        assert (null == getListAdapter());
        assert (adapter instanceof AbstractContentList);

        // Set the callback manager, if we have one
        if (adapter != null) {
            ((AbstractContentList)adapter).setCallbacksManager(callbacksManager);
            // The indicator is set from the adapter's current state before super.setListAdapter,
            // so an adapter that is already loading shows the loading view at once.
            setLoadingState(((AbstractContentList)adapter).isLoading());
        }

        super.setListAdapter(adapter);

        if (adapter != null) {
            ((AbstractContentList) adapter).setListener(new PagingStateListener() {
                @Override
                public void onLoadingChanged(PagingAdapter pagingAdapter, final boolean isLoading) {

                    // The listener applies no view change itself; it posts the change through
                    // handler so setLoadingState runs on the handler's thread.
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
     * When loading, the spinner is shown and the message hidden. Otherwise the message is shown
     * and tapping it shows the spinner and clears the adapter to start a reload. Before the view
     * exists, the call only logs.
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

    /**
     * Unwraps at most four HeaderViewListAdapter layers. The type test runs before the counter,
     * and the counter passes for 0, 1, 2 and 3, then fails at 4. The result is null, with a
     * warning, when the innermost adapter is not an AbstractContentList.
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
        // The adapter is looked up from the view on every scroll event, because the list may wrap
        // it in a header adapter.
        final AbstractContentList foxAdapter = findFoxAdapter(view.getAdapter());
        if (foxAdapter != null)
            foxAdapter.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private class ContributionsAdapter extends VideoDetailAdapter {

        public ContributionsAdapter() {

            // The context, the PROFILE group, a login-prompting ItemActionHandler and
            // NO_ASSOCIATED_LIST_ID go to VideoDetailAdapter.
            super(ContributionsFragment.this.getActivity(),/*context*/
                    ContentServiceManagement.GroupIds.PROFILE,
                    new ItemActionHandler(ContributionsFragment.this.getActivity(), ContributionsFragment.this.getFragmentManager(), ContributionsFragment.this.getView(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LoginRequestBroadcasts.sendLoginRequest(ContributionsFragment.this.getActivity());
                                }
                            }
                    ),
                    TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID);
        }

        @Override
        protected void loadPage(int offset) {
            // The page size is fixed at ten, and the offset comes from the caller, so offset 20
            // asks for the ten items starting at 20.
            final int contributionsLoadingCount = 10;

            // startLoading is called before the request is issued, so the loading state is set
            // before any callback can report back.
            startLoading();
            ContentManagement.getJsonList(getContext(),
                    getCallbacksManager(),
                    ContentServiceManagement.RequestType.USER_POSTS,
                    getGroupIds(),
                    0L,
                    contributionsLoadingCount,
                    FoxAdhdUtils.SortType.LATEST,
                    offset,
                    contributionsCallback);
        }
    }

}
