/*
 * Lists the user's saved videos, taken as a whole from the RegistryPersistentDeviceState
 * singleton, and lets the user delete them. The inner adapter's loadPage empties the list and
 * refills it from the registry as one finished page, and it is run again when the registry loads
 * or reports an added or removed item while no video plays. A delete goes through a confirmation
 * dialog that reports back to onActivityResult; the video is then removed from the registry, the
 * registry is saved, the row is removed, and an analytics event is tagged. Loading changes switch
 * between the loading view and the message view, and content stops when the page is hidden or the
 * drawer reports closed.
 */
package com.valroto.android.foxadhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.PagingAdapter;
import com.talletec.android.tsllib.PagingStateListener;
import com.talletec.android.tsllib.SlidingDrawer;
import com.telly.groundy.CallbacksManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays a list of episodes saved by the user.  An item remains in the list until the user
 * explicitly removes it.
 */
public class SavedListFragment extends ListFragment implements AbsListView.OnScrollListener,
        RegistryPersistentDeviceState.IDeviceRegistryChangeListener {

    /**
     * Request code the confirmation dialog sends back; onActivityResult acts only on this code.
     */
    private static final int DELETE_CONFIRMATION_REQ = 1;

    private static final String TAG = SavedListFragment.class.getName();

    /**
     * Restored from saved state in onCreate and released in onDestroy; each adapter set on this
     * fragment is handed this manager.
     */
    private CallbacksManager callbacksManager;

    private SavedVideosAdapter savedAdapter;

    private View loadingView;
    private TextView userMessageView;

    /**
     * Created with the fragment, and used to post loading-state updates to its thread.
     */
    private final Handler handler = new Handler();
    private LocalyticsSession localyticsSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null on first creation; otherwise the manager restores its saved
        // callbacks.
        callbacksManager = CallbacksManager.init(savedInstanceState);

        // On a fresh fragment no adapter exists yet, because onActivityCreated sets it later, so
        // this branch is skipped.
        if( getListAdapter() != null ) {
            ((AbstractContentList)getListAdapter()).setCallbacksManager(callbacksManager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainLayout = inflater.inflate(R.layout.list_frag_common, container, false);

        // updateEmptyState uses both views; it checks getView for null before touching them.
        loadingView = mainLayout.findViewById(R.id.loading);
        userMessageView = (TextView)mainLayout.findViewById(R.id.user_message);

        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set only after the view exists, so setListAdapter can update the loading and message
        // views at once.
        savedAdapter = new SavedVideosAdapter();
        setListAdapter(savedAdapter);

        final PullToRefreshListView pullToRefresh = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh);

        // The adapter gets the real ListView inside the pull-to-refresh wrapper.
        savedAdapter.setListView(pullToRefresh.getRefreshableView());
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The refreshable view's adapter may be wrapped in header adapters;
                // findNotifiableAdapter unwraps up to four of them.
                final AbstractContentList notifiableAdapter = findNotifiableAdapter(refreshView.getRefreshableView().getAdapter());
                if (notifiableAdapter != null) {
                    Log.v(TAG, "pulled to refresh");
                    // Shows the loading view before the adapter is cleared.
                    updateEmptyState(true);
                    notifiableAdapter.clear();

                    // Posted instead of called directly, so it runs after this callback returns;
                    // the refresh indicator is then dismissed without waiting for loading to
                    // finish.
                    pullToRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefresh.onRefreshComplete();
                        }
                    });
                }
                else {
                    Log.e(TAG, "Failed to find the necessary ListAdapter");
                }
            }
        });

        // Pad the list below the action bar and above the footer bar.
        final ListView listView = getListView();
        // Pads the top by the action bar height and the bottom by the footer bar height; with
        // clipping off, rows still scroll under both bars instead of being cut off at the padding.
        listView.setPadding(listView.getPaddingLeft(),
                getResources().getDimensionPixelOffset(R.dimen.action_bar_height),
                listView.getPaddingRight(),
                getResources().getDimensionPixelOffset(R.dimen.footer_bar_height));
        listView.setClipToPadding(false);

        // Let the ListView take focus before any of its children.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // Scroll events are passed on to the adapter through onScroll.
        listView.setOnScrollListener(this);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the fragment and the adapter, in its resume, register with the registry; on a
        // change the fragment clears the adapter and the adapter reloads itself.
        RegistryPersistentDeviceState.getInstance().addOnChangeListener(this);
        savedAdapter.resume();

        SlidingDrawer.registerStateReceiver(getActivity(), drawerStateReceiver);

        // A new session is made on every resume and closed in onPause; before the first resume it
        // is null, which deleteEpisode checks for.
        localyticsSession = new LocalyticsSession(getActivity().getApplicationContext());
        localyticsSession.open();
    }

    @Override
    public void onPause() {
        // Undoes each step of onResume in turn.
        RegistryPersistentDeviceState.getInstance().removeOnChangeListener(this);
        savedAdapter.pause();
        SlidingDrawer.unregisterStateReceiver(getActivity(), drawerStateReceiver);

        try {
            // Flush errors are logged and swallowed, so the session still closes and uploads.
            VideoEventTagger.getInstance().flushRecords(localyticsSession);
        }
        catch (RuntimeException e) {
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
    public void onDetach() {
        super.onDetach();
    }

    private final BroadcastReceiver drawerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "drawer transition broadcast received");
            // Content stops only when the drawer reports itself closed; a missing isOpen extra
            // counts as closed.
            if ("com.talletec.SlidingDrawer.DrawerStateChange".equals(intent.getAction())) {
                if (!intent.getBooleanExtra("isOpen", false)) {
                    savedAdapter.stopContent();
                }
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // savedAdapter is null until onActivityCreated, and the pager can call this earlier.
        if (!isVisibleToUser && savedAdapter != null) {
            savedAdapter.stopContent();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // These checks run only with assertions enabled; otherwise an adapter of another type
        // fails at the cast below.
        assert(getListAdapter() == null);
        assert(adapter instanceof AbstractContentList);

        // The callbacks manager and the empty state are set before the superclass installs the
        // adapter.
        if (adapter != null) {
            ((AbstractContentList)adapter).setCallbacksManager(callbacksManager);
            updateEmptyState(((AbstractContentList)adapter).isLoading());
        }

        super.setListAdapter(adapter);

        if (adapter != null) {
            ((AbstractContentList)adapter).setListener(new PagingStateListener() {
                @Override
                public void onLoadingChanged(PagingAdapter adapter, final boolean isLoading) {
                    // Posted through the handler, so the views change on the handler's thread
                    // whichever thread reports the change.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateEmptyState(isLoading);
                        }
                    });
                }
            });
        }
    }

    /**
     * While loading, the spinner shows and the message hides; otherwise the message shows and a
     * tap on it sets the loading state and clears the adapter. Before the view exists it only
     * logs.
     */
    public void updateEmptyState(boolean isLoading) {
        if (getView() != null) {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
                userMessageView.setVisibility(View.GONE);
            }
            else {
                loadingView.setVisibility(View.GONE);
                userMessageView.setVisibility(View.VISIBLE);
                // Each call replaces the message view's previous click listener.
                userMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateEmptyState(true);
                        ((AbstractContentList) getListAdapter()).clear();
                    }
                });
            }
        }
        else {
            Log.v(TAG, "Cannot change empty state because view not created yet");
        }
    }

    @Override
    public void onDestroy() {
        // Releases the callbacks manager before the superclass destroys the fragment.
        callbacksManager.onDestroy();
        super.onDestroy();
    }

    /**
     * This may find the adapter within the supported number of nested headers.
     *
     * @param listAdapter Upcoming position changes will be reported to this adapter.
     */
    private AbstractContentList findNotifiableAdapter(ListAdapter listAdapter) {
        // Unwrapping stops after four levels; an adapter wrapped five times stays a
        // HeaderViewListAdapter, so the method returns null and logs a warning.
        final int MAX_NESTING = 4;
        int nestingCount = 0;
        ListAdapter internalAdapter = listAdapter;
        while (internalAdapter instanceof HeaderViewListAdapter && nestingCount < MAX_NESTING) {
            internalAdapter = ((HeaderViewListAdapter)internalAdapter).getWrappedAdapter();
            nestingCount++;
        }

        AbstractContentList notifiableAdapter = null;
        if (internalAdapter instanceof AbstractContentList) {
            notifiableAdapter = (AbstractContentList)internalAdapter;
        }
        else {
            Log.w(TAG, "Cannot notify adapter of scroll movement because adapter type unknown.");
        }

        return notifiableAdapter;
    }

    @Override
    public void onDownloadedRegistryUpdate(StandardizedDataItem item,
                                           RegistryPersistentDeviceState.RegistryState state) {
        // Only ADDED and REMOVED changes count, and none while a video plays.
        if(!savedAdapter.isPlaybackActive() &&
                (state == RegistryPersistentDeviceState.RegistryState.ADDED || state == RegistryPersistentDeviceState.RegistryState.REMOVED)) {
            savedAdapter.clear();
        }
    }

    @Override
    public void onDeviceRegistryLoaded() {
        // Clears the adapter as soon as the registry loads, even during playback.
        savedAdapter.clear();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Guards scroll events that arrive before the adapter is created.
        if (savedAdapter != null) {
            savedAdapter.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case DELETE_CONFIRMATION_REQ:
                if (resultCode == Activity.RESULT_OK) {
                    // The extras are the dialog's arguments copied into the intent; -1 marks a
                    // value that is missing.
                    final int id = data.getIntExtra("id", -1);
                    final int position = data.getIntExtra("position", -1);
                    final String showName = data.getStringExtra("show_name");
                    final int season = data.getIntExtra("season", -1);
                    final int episodeNum = data.getIntExtra("episode_num", -1);

                    // The delete runs only when both id and position are present; on any OK result
                    // the list is cleared anyway.
                    if (id >=0 && position >=0) {
                        savedAdapter.deleteEpisode(id, position, showName, season, episodeNum);
                    }
                    savedAdapter.clear();
                }
                break;
        }
    }

    /**
     * Saved-videos adapter that shows the whole registry list at once and adds a delete button to
     * each regular row.
     */
    private class SavedVideosAdapter extends ShortsListAdapter {

        public SavedVideosAdapter() {
            super(SavedListFragment.this.getActivity(), ContentServiceManagement.GroupIds.PROFILE,
                    TemporalVideoData.AssociatedListViewId.SAVED_LIST_ID);
        }

        @Override
        protected void loadPage(int offset) {
            // The offset is ignored: playback pauses, loading starts, and all rows are replaced in
            // a single step.
            pauseVideo();
            startLoading();

            //clear our current list and repopulate it.
            clearItems();
            // Reported as a successful page that finishes the list: the saved videos are all
            // there is.
            final boolean success = true;
            // Reported as the last page, so no further page is requested.
            final boolean finished = true;
            final ArrayList<StandardizedDataItem> savedVideos = RegistryPersistentDeviceState.getInstance().getSavedVideos();
            onPageLoaded(success, finished, savedVideos);
        }

        @Override
        public void pause() {
            // The adapter's own registry listener is active only between resume and pause.
            RegistryPersistentDeviceState.getInstance().removeOnChangeListener(deviceRegistryListener);
            super.pause();
        }

        @Override
        public void resume() {
            super.resume();
            RegistryPersistentDeviceState.getInstance().addOnChangeListener(deviceRegistryListener);
        }

        /**
         * Runs each time a row is bound, including recycled rows.
         */
        @Override
        protected void bindView(final int position, View view, final StandardizedDataItem item) {
            super.bindView(position, view, item);

            // Only the regular item view type gets a close button.
            if (getItemViewType(position) == 0) {
                final ImageButton videoCloseButton = (ImageButton) view.findViewById(R.id.close_button);
                videoCloseButton.setVisibility(View.VISIBLE);
                videoCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The position captured at bind time travels through the dialog and is
                        // used later by removeItem.
                        DeleteConfirmationDialogFragment.newInstance(SavedListFragment.this,
                                item.id, position, item.episodeShowName, item.episodeSeason, item.episodeNum)
                                .show(getFragmentManager(), "video_delete_confirmation" );
                    }
                });
            }
        }

        /**
         * Any load or add/remove change reloads from offset 0, except add/remove changes while a
         * video plays.
         */
        public final RegistryPersistentDeviceState.IDeviceRegistryChangeListener deviceRegistryListener = new RegistryPersistentDeviceState.IDeviceRegistryChangeListener() {
            @Override
            public void onDownloadedRegistryUpdate(StandardizedDataItem item,
                                                   RegistryPersistentDeviceState.RegistryState state) {
                if(!isPlaybackActive() &&
                        (state == RegistryPersistentDeviceState.RegistryState.ADDED || state == RegistryPersistentDeviceState.RegistryState.REMOVED)) {
                    loadPage(0);
                }
            }

            @Override
            public void onDeviceRegistryLoaded() {
                loadPage(0);
            }
        };

        void deleteEpisode(final int id, final int position, final String showName, final int season, final int episodeNum) {
            // The video is removed from the registry and the registry saved before the row is
            // removed from the list.
            RegistryPersistentDeviceState.getInstance().removeSavedVideo(id);
            RegistryPersistentDeviceState.getInstance().save(getContext());

            removeItem(position);

            // The session is null before the first onResume; analytics errors are logged, never
            // rethrown.
            if (localyticsSession != null) {
                try {
                    final HashMap<String, String> eventInfo = new HashMap<String, String>();
                    // Season 3, episode 7 gives S03E07; missing values of -1 give S-1E-1.
                    eventInfo.put("Episode", String.format("S%02dE%02d", season, episodeNum));
                    eventInfo.put("Show", showName);
                    localyticsSession.tagEvent("Delete Episode", eventInfo);
                }
                catch (RuntimeException e) {
                    Log.e(TAG, "Localytics error", e);
                }
            }
        }
    }

    /**
     * Confirmation dialog that reports its answer by calling the target fragment's
     * onActivityResult directly.
     */
    public static class DeleteConfirmationDialogFragment extends DialogFragment {

        public static DeleteConfirmationDialogFragment newInstance(SavedListFragment targetFrag,
                                                                   int id,
                                                                   int position,
                                                                   String showName,
                                                                   int seasonNum,
                                                                   int episodeNum) {
            // Every value that deleteEpisode needs travels in the arguments, so the dialog keeps
            // no other state.
            DeleteConfirmationDialogFragment frag = new DeleteConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putInt("position", position);
            args.putString("show_name", showName);
            args.putInt("season", seasonNum);
            args.putInt("episode_num", episodeNum);
            frag.setArguments(args);
            // The target fragment and request code tell the button handlers where to send the
            // result.
            frag.setTargetFragment(targetFrag, DELETE_CONFIRMATION_REQ);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.confirm_saved_episode_delete))
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports RESULT_CANCELED, which the target ignores.
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_CANCELED,
                                    getActivity().getIntent());
                        }
                    })
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The arguments are added as extras to the activity's own intent,
                            // which the target then reads in onActivityResult.
                            Intent intent = getActivity().getIntent();
                            intent.putExtras(args);
                            getTargetFragment().onActivityResult(getTargetRequestCode(),
                                    Activity.RESULT_OK,
                                    intent);
                        }
                    }).create();
        }
    }
}
