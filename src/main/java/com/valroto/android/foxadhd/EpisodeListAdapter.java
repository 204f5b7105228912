/*
 * Shows a fixed list of episodes as ListItemEpisode rows. The whole list is handed in through the
 * constructor, and loadMore answers at once with no data. Each row stores its own list position,
 * and every listener reads that position back, so clicks, drawer changes, downloads and deletes
 * reach the right item. Two adapter-wide indexes, expandedPosition and selectedPosition, are
 * compared with each position in bindView, so at most one row is drawn open and at most one is
 * drawn selected. Download state comes from the RegistryPersistentDeviceState singleton, and
 * download progress comes from the injected provider.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.ISeenEpisodeInterface;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.PageLoadListener;

import java.util.ArrayList;

public class EpisodeListAdapter extends AbstractContentList<StandardizedDataItem> {
    private static final String logTag = EpisodeListAdapter.class.getName();

    /**
     * Outside handler for row actions. onItemDownloadRequested gets the adapter position, and
     * onDeleteRequested also gets the item id so the handler can name the content.
     */
    public interface EpisodeActionListener {
        public void onItemDownloadRequested(int position);

        public void onDeleteRequested(int contentId, int position);
    }

    /**
     * Position whose drawer is open, or -1 when none is. The drawer listener sets it, and bindView
     * reads it to set each row's slide state.
     */
    private int expandedPosition = -1;
    /**
     * Position drawn as selected, or -1 when none is. A row click sets it, and setSelectedPosition
     * can set it from outside.
     */
    private int selectedPosition = -1;

    private final ISeenEpisodeInterface seenEpisodeChecker;
    private final EpisodeActionListener actionListener;
    private final ShowsListAdapter.DownloadStateProvider downloadStatusSource;

    public EpisodeListAdapter(Context context, ArrayList<StandardizedDataItem> items, ContentServiceManagement.GroupIds groupId, ISeenEpisodeInterface seenEpisodeChecker, EpisodeActionListener actionListener, ShowsListAdapter.DownloadStateProvider downloadStatusSource) {
        super(context, groupId, TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID);
        this.seenEpisodeChecker = seenEpisodeChecker;
        this.actionListener = actionListener;
        this.downloadStatusSource = downloadStatusSource;
        // The full list arrives through the constructor, so the adapter is flagged finished before
        // the items are added.
        setFinished(true);
        addItems(items, true);
    }

    /**
     * Does nothing: this adapter holds no player or registrations. clear below is also empty, so
     * the supplied items stay in place.
     */
    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void clear() {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // The listeners are made once for each row view and read the position from the view when
        // an event fires. They do not capture it, because a reused view is later bound to other
        // positions.
        ListItemEpisode itemEpisode = new ListItemEpisode(getContext());
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ListItemEpisode ep = (ListItemEpisode) v;
                int position = ep.getStoredListPosition();
                setSelectedPosition(position);
                notifyDataSetChanged();

                // Walks up at most 10 ancestors to find the hosting ListView and replay the click
                // as an item click, with the item id from getItemId. If no ListView is found
                // within that range, the click only changes the selection.
                ViewParent parent = v.getParent();
                for (int i = 0; i < 10 && parent != null; i++) {
                    if (parent instanceof ListView) {
                        ((ListView) parent).performItemClick(v, position, getItemId(position));
                        return;
                    }
                    parent = parent.getParent();
                }
            }
        };
        itemEpisode.setOnClickListener(onClickListener);
        itemEpisode.setDrawerStateChangeListener(new ListItemEpisode.DrawerStateListener() {

            @Override
            public void onDrawerStateChanged(View itemView, boolean isOpen) {
                ListItemEpisode ep = (ListItemEpisode) itemView;
                int pos = ep.getStoredListPosition();

                // When another drawer was already open, the rebind this requests applies slide
                // state from the updated expandedPosition, which closes the old drawer.
                if (expandedPosition != -1) {
                    notifyDataSetChanged();
                }
                // Opening records this row, and any close resets the value to -1.
                expandedPosition = isOpen ? pos : -1;
            }
        });
        itemEpisode.setDownloadControlCallbacks(new ListItemEpisode.DownloadControlCallbacks() {

            @Override
            public void onDownloadClicked(View itemView) {
                if (actionListener != null) {
                    int pos = ((ListItemEpisode) itemView).getStoredListPosition();
                    actionListener.onItemDownloadRequested(pos);
                }
            }

            @Override
            public void onDeleteClicked(View itemView) {
                if (actionListener != null) {
                    int pos = ((ListItemEpisode) itemView).getStoredListPosition();
                    StandardizedDataItem item = getItem(pos);
                    actionListener.onDeleteRequested(item.id, pos);
                }
            }
        });
        return itemEpisode;
    }

    @Override
    protected void bindView(int position, View view, StandardizedDataItem entry) {
        ListItemEpisode itemEpisode = (ListItemEpisode) view;
        // A value of -1 means the view was never bound. A different stored position means the view
        // is being reused, so any pending animation is cancelled before it can play on the new
        // item.
        int itemPos = itemEpisode.getStoredListPosition();
        if ( itemPos != -1 && itemPos != position ) {
            itemEpisode.cancelPendingAnimation();
        }
        itemEpisode.setStoredListPosition(position);

        itemEpisode.setEpisodeNum("Ep." + entry.episodeNum);
        itemEpisode.setEpisodeName(entry.title.firstLine);
        // Integer division by 24 drops the remainder: for example, 2410 frames gives 100.
        itemEpisode.setEpisodeTime(entry.numFrames / 24);

        itemEpisode.setSlideState(expandedPosition == position);
        itemEpisode.setSelectionState(selectedPosition == position);
        // The "new" marker shows only for episodes the checker has not seen.
        itemEpisode.setNewShowVisible(seenEpisodeChecker.hasSeenEpisode(entry.id) ? false : true);

        int progress = downloadStatusSource.getProgress(entry.id);
        itemEpisode.setDownloadState(RegistryPersistentDeviceState.getInstance().getDownloadState(entry.id), progress);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The item id becomes the row id, which the click listener passes on to performItemClick.
        return getItem(position).id;
    }

    @Override
    protected void loadMore(int offset, PageLoadListener callback) {
        // Answers at once with no data and the second flag set, which is the flag the shorts
        // adapter sets when a page comes back empty.
        callback.onPageLoaded(false, true, null);
    }
}
