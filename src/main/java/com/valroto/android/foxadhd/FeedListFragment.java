/*
 * Base list fragment that shows a paged content feed in a pull-to-refresh list, with an optional
 * sort-button group, a loading spinner and a user message. Subclasses pass the layout through the
 * "layout_id" argument and install an AbstractContentList, which may be wrapped in header
 * adapters, through setListAdapter. That method links the adapter to the CallbacksManager, the
 * list view, loading updates and, when a feed source is set, a NextItemScroller. Scroll events go
 * to the adapter's onScroll2 and touches go to an optional FeedTouchListener. "title_reposition"
 * broadcasts shift the button groups vertically, and the receiver and the adapter's pause and
 * resume follow the fragment's pause and resume.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talletec.android.tsllib.PagingAdapter;
import com.talletec.android.tsllib.PagingStateListener;
import com.telly.groundy.CallbacksManager;

import java.security.InvalidParameterException;

/**
 * A Fragment to manage displaying a content feed
 */
public class FeedListFragment extends ListFragment implements AbsListView.OnScrollListener {
    private static final String TAG = FeedListFragment.class.getName();

    private CallbacksManager callbacksManager;
    private ToggleViewGroup sortButtons;
    private View sortButtonGroup;
    private View feedButtonGroup;
    private View loadingView;
    private TextView userMessageView;
    /**
     * -1 means the argument has not been read yet; onCreateView asserts that onCreate replaced it.
     */
    private int layoutId = -1;
    protected DismissListener feedSource;
    private FeedTouchListener touchListener;
    /**
     * The last state the list reported, passed along with every touch to the FeedTouchListener.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * The adapter given to the last setListAdapter, held without header wrappers so scroll events
     * can go straight to it.
     */
    private AbstractContentList feedAdapter;
    /**
     * Bound to the looper of the thread that builds the fragment; loading changes are posted
     * through it before views are touched.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must be non-null here, which subclasses ensure by setting arguments in
        // their constructors.
        super.onCreate(savedInstanceState);

        // Obtain the layout ID
        layoutId = getArguments().getInt("layout_id");

        // Initialize the callback manager
        callbacksManager = CallbacksManager.init(savedInstanceState);
        // An adapter set before onCreate was given a null manager, so it is updated now; adapters
        // set later get the manager in setListAdapter.
        if (getListAdapter() != null) {
            ((AbstractContentList) getListAdapter()).setCallbacksManager(callbacksManager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        assert layoutId != -1;
        View view = inflater.inflate(layoutId, container, false);

        // Get a reference to the group of sort buttons
        sortButtonGroup = view.findViewById(R.id.sort_button_group);

        // Get a reference to the group of feed buttons
        feedButtonGroup = view.findViewById(R.id.feed_button_group);

        // Get a reference to the loading spinner
        loadingView = view.findViewById(R.id.loading);

        // Get a reference to the user message view
        userMessageView = (TextView) view.findViewById(R.id.user_message);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This only links the list if an adapter is already set. Otherwise setListAdapter links
        // the list when the adapter arrives, as with CacheListFragment, which sets its adapter
        // after this method.
        final PullToRefreshListView refreshView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh);
            attachRefreshableView(refreshView);
            refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                    // A refresh shows the spinner, repositions the adapter to 0 and clears it. The
                    // pull indicator is ended on the next post rather than when data arrives,
                    // after which onLoadingChanged drives the spinner.
                    AbstractContentList adapter = findNotifiableAdapter(listViewPullToRefreshBase.getRefreshableView().getAdapter());
                    if (adapter != null) {
                        // Tell the adapter it's getting a reposition event
                        Log.v(TAG, "pulled to refresh");

                        FeedListFragment.this.showLoading(true);
                        adapter.requestReposition(0);
                        adapter.clear();
                        refreshView.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshView.onRefreshComplete();
                            }
                        });
                    } else {
                        Log.e(TAG, "Failed to find the necessary ListAdapter");
                    }
                }
            });

        // Get the list view from the parent
        ListView feed = getListView();

        // Setup the padding so that the height of the list view data is right
        feed.setPadding(feed.getPaddingLeft(), getResources().getDimensionPixelOffset(R.dimen.action_bar_height), feed.getPaddingRight(), getResources().getDimensionPixelOffset(R.dimen.footer_bar_height));

        // Allow children to render over the padding (for PtR arrows and such)
        feed.setClipToPadding(false);

        // The list takes focus before its children
        feed.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
            // This fragment forwards every scroll callback to the adapter's onScroll2.
            feed.setOnScrollListener(this);

        // Pass touches on to the touch listener
        feed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Without a touch listener, the list handles the event and its result is returned.
                // With one, down, up, move and cancel are reported first, the list still receives
                // the event, and the touch is reported as consumed.
                if (touchListener == null) {
                    return view.onTouchEvent(motionEvent);
                } else {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                            touchListener.onListTouch(view, scrollState, motionEvent);
                            break;
                    }
                }

                view.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Setup the button group
        View view = getView();
        // The sort group exists only when the layout has a toggle-menu button; otherwise
        // sortButtons stays null and getButtonGroup() returns null.
        View trigger = view.findViewById(R.id.button_toggle_menu);
        if (trigger != null) {
            sortButtons = new ToggleViewGroup();
            sortButtons.setToggleView(trigger);

                sortButtons.addView(view.findViewById(R.id.button_sort_date));
                sortButtons.addView(view.findViewById(R.id.button_sort_popular));


            // Setup initial selections
            if (savedInstanceState != null) {
                sortButtons.selectView(savedInstanceState.getInt("selected_sort_button_id"));
                sortButtons.setExpanded(savedInstanceState.getBoolean("sort_menu_open"));
            } else {
                sortButtons.selectView(R.id.button_sort_date);
                sortButtons.setExpanded(false);
            }

            // Initially select the correct sort type
            selectSortType(sortButtons.getSelectedId());

            // And register interest in clicks
            sortButtons.addClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Handle the click
                    int id = view.getId();
                    // Subclasses can add their own views to this group, such as
                    // CacheListFragment's comment button; clicks on those are ignored here.
                    if (id == R.id.button_sort_popular || id == R.id.button_sort_date) {
                        selectSortType(id);
                        sortButtons.setExpanded(false);
                    }
                }
            });
        }
    }

    /**
     * Used only from onActivityCreated; setListAdapter does the same linking when the view already
     * exists.
     */
    private void attachRefreshableView(PullToRefreshListView listView) {
        AbstractContentList adapter = findNotifiableAdapter(listView.getRefreshableView().getAdapter());
        if (adapter != null) {
            // Add the list this adapter will be living in
            adapter.setListView(listView.getRefreshableView());
        }
    }

    /**
     * The order matters: the callbacks, loading state, reposition listener and list view are set
     * on the adapter first, then the sort type, then the superclass adapter, and the loading
     * listener goes last.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        assert(getListAdapter() == null);
        assert(adapter instanceof AbstractContentList);

        feedAdapter = (AbstractContentList) adapter;
        if (adapter != null) {
            // Update the callbacks
            ((AbstractContentList) adapter).setCallbacksManager(callbacksManager);

            // Update the loading view
            showLoading(((AbstractContentList) adapter).isLoading());

            // Update the reposition listener
            if (feedSource != null) {
                ((AbstractContentList) adapter).setRepositionListener(new NextItemScroller(this, feedSource));
            }

            // Add the list this adapter will be living in
            if (getView() != null) {
                // Only when the view already exists; otherwise the list is linked by
                // attachRefreshableView in onActivityCreated.
                PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh);
                if (listView != null) {
                    ((AbstractContentList) adapter).setListView(listView.getRefreshableView());
                }
            }
        }

        // Update the sort type
        if (sortButtons != null) {
            selectSortType(sortButtons.getSelectedId());
        }

        super.setListAdapter(adapter);
        if (adapter != null) {
            // Listen for loading changing
            ((AbstractContentList) adapter).setListener(new PagingStateListener() {
                @Override
                public void onLoadingChanged(PagingAdapter adapter, final boolean isLoading) {
                    // Posted through uiHandler so that showLoading, which changes view visibility,
                    // runs on that handler's thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(isLoading);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        callbacksManager.onDestroy();
        super.onDestroy();
    }


    /**
     * Unwraps up to four HeaderViewListAdapter layers. For example, an adapter with two header
     * wrappers is unwrapped twice and returned; one with five layers stops after four and returns
     * null with a warning.
     */
    private AbstractContentList findNotifiableAdapter(ListAdapter adapter) {
        ListAdapter target = adapter;

        // Find the base adapter (limit the loop for sanity)
        int i = 0;
        while (target instanceof HeaderViewListAdapter && i < 4) {
            target = ((HeaderViewListAdapter) target).getWrappedAdapter();
            i++;
        }

        if (target instanceof AbstractContentList) {
            return (AbstractContentList) target;
        } else {
            Log.w(TAG, "Cannot notify adapter of scroll movement because adapter type unknown.");
            return null;
        }
    }

    /**
     * Casts getListAdapter() directly, so a subclass must have set an adapter before the fragment
     * is first paused or resumed.
     */
    @Override
    public void onPause() {
        ((AbstractContentList) getListAdapter()).pause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(titleRepositionReceiver);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AbstractContentList) getListAdapter()).resume();

        // The receiver is active only between onResume and onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(titleRepositionReceiver, new IntentFilter("title_reposition"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        callbacksManager.onSaveInstanceState(outState);

        if (sortButtons != null) {
            // Save the ID of the button that was selected
            outState.putInt("selected_sort_button_id", sortButtons.getSelectedId());
            outState.putBoolean("sort_menu_open", sortButtons.isExpanded());
        }
    }

    /**
     * Before the view exists, this only logs. When loading ends it shows the user message, and
     * tapping that message shows the spinner again and clears the adapter.
     */
    public void showLoading(boolean isLoading) {
        if (getView() != null) {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
                userMessageView.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                userMessageView.setVisibility(View.VISIBLE);
                userMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Empty the list
                        FeedListFragment.this.showLoading(true);
                        ((AbstractContentList) getListAdapter()).clear();
                    }
                });
            }
        } else {
            Log.v(TAG, "Cannot change empty state because view not created yet");
        }
    }

    protected ToggleViewGroup getButtonGroup() {
        return sortButtons;
    }

    /**
     * Maps a button id to a sort type; for example, button_sort_popular selects POPULAR and
     * button_sort_date selects LATEST.
     */
    private void selectSortType(int buttonId) {
        if (getListAdapter() instanceof SortableListAdapter) {
            SortableListAdapter adapter = (SortableListAdapter) getListAdapter();
            switch (buttonId) {
                case R.id.button_sort_date:
                    adapter.setSortType(FoxAdhdUtils.SortType.LATEST);
                    break;
                case R.id.button_sort_popular:
                    adapter.setSortType(FoxAdhdUtils.SortType.POPULAR);
                    break;
                default:
                    throw new InvalidParameterException("Unsupported view ID in Action ButtonGroup.");
            }
        } else if (getListAdapter() == null) {
            Log.w(TAG, "Cannot set sorting on a null adapter!");
        } else {
            throw new InvalidParameterException("Call to selectSortType with an unsupported adapter type");
        }
    }

    public void setTouchListener(FeedTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        // At idle the visible count is rebuilt from the list's positions; for example, first
        // position 5 and last position 9 give 9 - 5 + 1 = 5 items.
        if (feedAdapter != null && scrollState == SCROLL_STATE_IDLE) {
            feedAdapter.onScroll2(view, view.getFirstVisiblePosition(), view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1, view.getCount());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (feedAdapter != null) {
            feedAdapter.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private final BroadcastReceiver titleRepositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("title_reposition".equals(intent.getAction())) {
                // A missing extra gives an offset of 0, which puts both groups back in their
                // resting position.
                float offset = intent.getFloatExtra("offset", 0);
                if (feedButtonGroup != null) {
                    feedButtonGroup.setTranslationY(offset);
                }
                if (sortButtonGroup != null) {
                    sortButtonGroup.setTranslationY(offset);
                }
            }
        }
    };

    /**
     * May be called before or after an adapter is set; both this method and setListAdapter attach
     * a NextItemScroller for the current source.
     */
    public void setFeedSource(DismissListener listener) {
        feedSource = listener;

        if (getListAdapter() != null) {
            // Update the adapter
            ((AbstractContentList) getListAdapter()).setRepositionListener(new NextItemScroller(this, feedSource));
        }
    }

    /**
     * Receives list touches together with the current scroll state, which is one of the
     * AbsListView.OnScrollListener constants.
     */
    public interface FeedTouchListener {
        public void onListTouch(View view, int scrollState, MotionEvent motionEvent);
    }
}
