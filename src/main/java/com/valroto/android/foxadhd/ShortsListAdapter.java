/*
 * Shows a paged list of short videos. At most one row, the one at playingPosition, is an inline
 * video player, and every other row is an image marquee. Pages arrive through shortsJsonCallback,
 * which appends the items and records which position each item id sits at. Marquee images load
 * through imageCallback, and a per-item ItemState tracks in-flight requests and recent failures.
 * One VideoPlayer is shared: bindView attaches it to the playing row, detachMediaPlayer hands it
 * to TemporalVideoData when fullscreen opens, and resume takes it back. resume and pause register
 * and unregister the volume and orientation listeners, so they must be called in pairs.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadImage;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadJsonShorts;
import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement.GroupIds;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.TemporalVideoData.AssociatedListViewId;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.talletec.android.tsllib.PageLoadListener;
import com.telly.groundy.TaskHandler;

import java.io.IOException;

public class ShortsListAdapter extends SortableListAdapter<StandardizedDataItem> implements ContentResultListener, ContentHost {
    private static final String logTag = ShortsListAdapter.class.getName();

    /**
     * Image-loading state keyed by item id. getItemState creates entries lazily, and clearItems
     * wipes them.
     */
    private final SparseArray<ItemState> itemStates = new SparseArray<ItemState>();
    /**
     * Adapter position of the inline player, or -1 when no row plays. getItemViewType returns type
     * 1 only for this position.
     */
    private int playingPosition = -1;
    private PlaybackAction playState = PlaybackAction.STOP;

    /**
     * Maps item id to its adapter position. Filled as pages arrive and used to resolve ids in
     * onVideoInfo and onContentFailed. Entries are dropped only by clearItems.
     */
    private final SparseIntArray positionsById = new SparseIntArray();

    private final CallbackDownloadJsonShorts shortsJsonCallback = new CallbackDownloadJsonShorts() {

        @Override
        public void onReceiveShortsSuccess(String url, int requestId, StandardizedDataList result) {
            Log.v(logTag, "download shorts " + result.size());
            // The count before the page is appended. The new items then fill origin to
            // getCount()-1: for example, with 10 items already shown and 5 arriving, positions 10
            // to 14 map to result indices 0 to 4. This relies on onPageLoaded appending all the
            // items before it returns.
            int origin = getCount();
            onPageLoaded(true, result.size() == 0, result);
            for (int i = origin; i < getCount(); i++) {
                StandardizedDataItem item = result.get(i - origin);
                positionsById.put(item.id, i);
            }
        }

        @Override
        public void onReceiveShortsFailed(String url, int requestId) {
            Log.v(logTag, "download shorts json failed");
            // Failed and cancelled pages are reported the same way, and no positions are recorded
            // for them.
            onPageLoaded(false, false, null);
        }

        @Override
        public void onReceiveShortsCancelled(String url, int requestId) {
            Log.v(logTag, "download shorts json cancelled");
            onPageLoaded(false, false, null);
        }
    };

    /**
     * Registered in resume and unregistered in pause.
     */
    private final BroadcastReceiver orientationReceiver = new OrientationReceiver(logTag, this);

    /**
     * Stores the view type the row was built for, so canReuse can match a recycled view against
     * the type it needs.
     */
    private static class ShortsViewHolder {
        int viewType;
    }

    private static class ShortMarqueeHolder extends ShortsViewHolder {
        WidgetListItemVideoMarquee videoMarquee;
    }

    private static class ShortVideoHolder extends ShortsViewHolder {
        WidgetVideoPlayerView videoView;
        /**
         * Set on each bind. pauseHolder uses it to find the item whose playback time it saves.
         */
        public int position;
    }

    /**
     * Kept, together with videoInfoCallback, so that a new onVideoInfo call can cancel the
     * previous stream request.
     */
    private TaskHandler videoStreamTask;
    private CallbackVideoInfo videoInfoCallback;
    private VolumeObserver volumeObserver;
    /**
     * Copied from TemporalVideoData in restoreMediaPlayer. While true, a bind of an already loaded
     * video resumes playback. pauseVideo, pauseHolder and stopContent clear it.
     */
    private boolean fullscreenPlaying;

    /**
     * loading stops duplicate image requests while one is in flight. lastFailedTime opens a
     * two-second window in which bindView shows the block logo instead of asking again.
     */
    private class ItemState {
        public boolean loading = false;

        public long lastFailedTime = 0;
    }

    /**
     * Null only after detachMediaPlayer has handed the player to TemporalVideoData. Until resume
     * takes it back, bindView leaves video rows unbound.
     */
    private VideoPlayer mediaPlayer;

    /**
     * Null when decoding it ran out of memory.
     */
    private Drawable blockLogo;

    final CallbackDownloadImage imageCallback = new CallbackDownloadImage() {

        @Override
        public void onReceiveImageSuccess(String url, int requestId, String file, Bitmap image) {
            // requestId carries the item id passed to getImage in bindView. A value of -1 marks
            // a response that cannot be tied to an item.
            if (requestId != -1) {
                // The bitmap is cached before the refresh, so the rebind finds it in BitmapCache
                // and shows it.
                BitmapCache.put(url, image);
                notifyDataSetChanged();

                // No state means clearItems dropped it, and the fresh state isn't loading.
                final ItemState state = itemStates.get(requestId);
                if (state != null) {
                    state.loading = false;
                    state.lastFailedTime = 0;
                }
            } else {
                Log.e(logTag, "Download response contains invalid requestId");
            }
        }

        @Override
        public void onReceiveImageFailed(String url, int requestId) {
            Log.d(logTag, "download image failed ");
            final ItemState state = itemStates.get(requestId);
            if (state != null) {
                state.loading = false;
                // Recording the time starts the two-second block-logo window in bindView. Once it
                // passes, the next bind asks for the image again.
                state.lastFailedTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onReceiveImageCancelled(String url, int requestId) {
            final ItemState state = itemStates.get(requestId);
            if (state != null) {
                // A cancel clears loading but records no failure time, so the next bind retries at
                // once.
                state.loading = false;
            }
        }
    };

    public ShortsListAdapter(Context context, GroupIds groupId, AssociatedListViewId listId) {
        super(context, groupId, listId);
        try {
            // An OutOfMemoryError is caught so that the adapter can still be built without the
            // logo.
            blockLogo = context.getResources().getDrawable(R.drawable.adhd_block_logo);
        }
        catch (OutOfMemoryError e) {
            blockLogo = null;
            Log.e(logTag, "Unable to allocate image", e);
        }
        // The first player and the first page are both started by the constructor, before resume
        // is called.
        mediaPlayer = new VideoPlayer(context, null, null, null);

        loadPage(0);
    }

    @Override
    public void resume() {
        volumeObserver = VolumeObserver.register(getContext(), this);

        // A player retained by detachMediaPlayer is adopted first. Failing that, a null field
        // means the player was detached and never handed back, so a new one is built.
        if (hasRetainedPlayer()) {
            restoreMediaPlayer();
        } else if ( mediaPlayer == null ) {
            Log.d(logTag, "Creating new media player in onResume");
            mediaPlayer = new VideoPlayer(getContext(), null, null, null);
        }
        OrientationBroadcaster.registerListener(getContext(), orientationReceiver);

        // The playing row is only found if it is on screen. If it is, it gets the current player
        // back, along with the caption setting saved by detachMediaPlayer.
        final ShortVideoHolder playingHolder = findPlayingHolder();
        if ( playingHolder != null ) {
            playingHolder.videoView.attachMediaPlayer(mediaPlayer);
            playingHolder.videoView.setCaptionSelected(TemporalVideoData.getInstance().isCaptionEnabled(getAssociatedListViewId()));
        }
    }

    private void restoreMediaPlayer() {
        VideoPlayer oldPlayer = mediaPlayer;
        mediaPlayer = TemporalVideoData.getInstance().getMediaPlayer(getAssociatedListViewId());
        // The slot is emptied after the player is taken, so a later resume cannot adopt the same
        // player twice.
        TemporalVideoData.getInstance().setMediaPlayer(getAssociatedListViewId(), null);
        fullscreenPlaying = TemporalVideoData.getInstance().isFullscreenStillPlaying(getAssociatedListViewId());

        // A player that is still playing after fullscreen keeps the row in PLAY.
        if (mediaPlayer.isPlaying()) {
            playState = PlaybackAction.PLAY;
        }
        // The player created in the constructor or in an earlier resume is released when a
        // retained player replaces it.
        if ( oldPlayer != null && oldPlayer != mediaPlayer ) {
            oldPlayer.release();
        }
    }

    private boolean hasRetainedPlayer() {
        return TemporalVideoData.getInstance().getMediaPlayer(getAssociatedListViewId()) != null;
    }

    @Override
    public void pause() {
        // pauseVideo runs first so that a visible row saves its playback time before releasePlayer
        // releases the player.
        pauseVideo();
        releasePlayer();
        VolumeObserver.unregister(getContext(), volumeObserver);
        OrientationBroadcaster.unregisterListener(getContext(), orientationReceiver);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        final View rowView;
        switch (viewType) {
            // Type 0 is the image marquee and type 1 is the inline player, matching
            // getItemViewType.
            case 0: {
                rowView = inflater.inflate(R.layout.list_item_short_marquee, parent, false);
                ShortMarqueeHolder holder = new ShortMarqueeHolder();
                holder.videoMarquee = (WidgetListItemVideoMarquee) rowView.findViewById(R.id.video_marquee);
                holder.viewType = viewType;
                rowView.setTag(holder);
                break;
            }

            case 1: {
                rowView = inflater.inflate(R.layout.list_item_short_video, parent, false);
                final ShortVideoHolder holder = new ShortVideoHolder();
                holder.videoView = (WidgetVideoPlayerView) rowView.findViewById(R.id.video_holder);
                holder.videoView.setOnVideoErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // A playback error shows a toast, releases the player and turns every row
                        // back into a marquee with STOP.
                        FoxAdhdUtils.showToast(getContext(), getContext().getString(R.string.video_playback_error));
                        releasePlayer();
                        playingPosition = -1;
                        playState = PlaybackAction.STOP;
                        notifyDataSetChanged();
                        // Returning true marks the error as handled under the
                        // MediaPlayer.OnErrorListener contract, so the completion listener is not
                        // called for it.
                        return true;
                    }
                });

                holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the row reverts to a marquee, but playState becomes PAUSE
                        // rather than STOP.
                        releasePlayer();
                        playingPosition = -1;
                        playState = PlaybackAction.PAUSE;
                        notifyDataSetChanged();
                    }
                });
                holder.viewType = viewType;
                rowView.setTag(holder);
                break;
            }

            default:
                throw new UnsupportedOperationException("Unsupported view type");
        }
        return rowView;
    }

    @Override
    protected void bindView(final int position, View rowView, final StandardizedDataItem item) {
        switch (getItemViewType(position)) {
            case 0: {
                final ShortMarqueeHolder holder = (ShortMarqueeHolder) rowView.getTag();

                View.OnClickListener imageClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A null or empty URL shows an "unavailable" toast and changes no state.
                        String videoUrl = item.videoUrl == null ? null : FoxAdhdUtils.appendThePlatformParams(item.videoUrl, FoxAdhdUtils.VideoFormat.MP4, null);
                        if ( videoUrl == null || videoUrl.length() == 0 ) {
                            FoxAdhdUtils.showToast(getContext(), getContext().getString(R.string.video_currently_unavailable));
                            return;
                        }

                        // When another video is playing, its ads are stopped before playback moves
                        // to this row.
                        if (isPlaybackActive()) {
                            // Stop advertisement.
                            AdManager.getInstance().stopAds();
                        }
                        // The stored time is reset to 0, so the clicked video starts from the
                        // beginning.
                        TemporalVideoData.getInstance().setVideoTime(getAssociatedListViewId(), item.contentType, item.id, 0);
                        // Moving playingPosition here turns this row into type 1 on the refresh,
                        // and the old playing row goes back to being a marquee.
                        playingPosition = position;
                        playState = PlaybackAction.PLAY;
                        notifyDataSetChanged();
                    }
                };
                holder.videoMarquee.setTitle(FoxAdhdUtils.formatTitle(item.title));
                holder.videoMarquee.setOnImageClickListener(imageClickListener);
                holder.videoMarquee.setOverlaidPlayButtonOnClickListener(imageClickListener);

                String url = item.imageUrl;
                Bitmap cachedImage = BitmapCache.get(url);

                // Checks run in this order: a cached image is shown; an in-flight request shows
                // the spinner; a failure less than 2000 ms ago shows the block logo; otherwise a
                // new request starts. For example, after a failure at time t, a bind at t+1500
                // shows the logo and a bind at t+2500 asks again.
                if (cachedImage != null) {
                    holder.videoMarquee.setImage(cachedImage);
                    holder.videoMarquee.setMode(WidgetListItemVideoMarquee.DisplayMode.IDLE_WITH_TITLE);
                } else if ( getItemState(item).loading ) {
                    holder.videoMarquee.setMode(WidgetListItemVideoMarquee.DisplayMode.LOADING_IMAGE);
                } else if ( (System.currentTimeMillis() - getItemState(item).lastFailedTime) < (2 * 1000) ) {
                    // Logic to delay the fetch for an image that didn't exist.
                    holder.videoMarquee.setImageOnWhite(blockLogo);
                    holder.videoMarquee.setMode(WidgetListItemVideoMarquee.DisplayMode.IDLE_FAIL_WITH_TITLE);
                } else {
                    holder.videoMarquee.setMode(WidgetListItemVideoMarquee.DisplayMode.LOADING_IMAGE);
                    // The flag is set before the request is made, so binds that happen while it is
                    // in flight do not send it again.
                    getItemState(item).loading = true;
                    // The item id is passed as the request id. It comes back to imageCallback as
                    // requestId.
                    ContentManagement.getImage(getContext(), getCallbacksManager(), GroupIds.SHORTS, item.id, url, Long.MAX_VALUE, imageCallback);
                }
                break;
            }

            case 1: {
                // Guards against a recycled view whose holder is not a video holder.
                if ( ! ( rowView.getTag() instanceof ShortVideoHolder )) {
                    Log.e(logTag, "wrong holder type");
                    return;
                }

                // The player is out for fullscreen, so the row is left as it is.
                if ( mediaPlayer == null ) {
                    return;
                }

                final ShortVideoHolder holder = (ShortVideoHolder) rowView.getTag();
                holder.position = position;
                holder.videoView.attachMediaPlayer(mediaPlayer);

                View.OnClickListener onFullscreenClick = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openFullscreen(item, holder.videoView);
                    }
                };
                holder.videoView.setOnFullScreenClickListener(onFullscreenClick);

                // Now associate the media player with the playing video.
                final int startAt = TemporalVideoData.getInstance().getVideoTime(getAssociatedListViewId(), item.contentType, item.id);

                // A fullscreen video that finished is not resumed inline. Instead the player is
                // released and the rows revert to marquees.
                if ( ! TemporalVideoData.getInstance().isFullscreenVideoComplete(getAssociatedListViewId()) ) {
                    // loadItem runs only when the view does not already hold this item, so a
                    // rebind does not restart the video from startAt.
                    if (!holder.videoView.isLoadedItem(item.id, item.contentType)) {
                        try {
                            holder.videoView.loadItem(item, startAt, this);
                            if ( playState == PlaybackAction.PLAY ) {
                                holder.videoView.startPlayback();
                            } else {
                                holder.videoView.pause();
                            }
                        } catch (IOException e) {
                            Log.e(logTag, "Episode video load failed. " + item.id, e);
                            FoxAdhdUtils.showToast(getContext(), getContext().getString(R.string.msg_video_play_failed));
                            playingPosition = -1;
                            playState = PlaybackAction.STOP;
                            // The refresh is posted so that it runs after the current bind pass
                            // rather than inside it.
                            getListView2().post(new Runnable() {

                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }});
                        }
                    } else if ( playState == PlaybackAction.PLAY || fullscreenPlaying ) {
                        playState = PlaybackAction.PLAY;
                        holder.videoView.startPlayback();
                    } else {
                        playState = PlaybackAction.PAUSE;
                        holder.videoView.pause();
                    }
                } else {
                    // Fullscreen playback completed, so stop here rather than resume.
                    releasePlayer();
                    playingPosition = -1;
                    playState = PlaybackAction.STOP;
                    getListView2().post( new Runnable() {

                        @Override
                        public void run() {
                            notifyDataSetChanged();

                        }});
                }
                TemporalVideoData.getInstance().clearFullscreenFlags();
            }

            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the playing row is type 1, and every other position is type 0.
        return (playingPosition != position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    protected boolean canReuse(View rowView, int neededViewType) {
        if (rowView == null) {
            return false;
        }

        // Never reuse the video view
        if (neededViewType == 1) {
            return false;
        }
        // A marquee view is reused only when the holder tag records the same type.
        return ((ShortsViewHolder) rowView.getTag()).viewType == neededViewType;
    }

    /**
     * Creates the entry the first time an item is seen, so callers always get a non-null state.
     */
    private ItemState getItemState(StandardizedDataItem item) {
        ItemState state = itemStates.get(item.id);
        if (state == null) {
            state = new ItemState();
            itemStates.put(item.id, state);
        }
        return state;
    }

    @Override
    protected void loadMore(int offset, PageLoadListener callback) {
        // The offset argument is not used, and the next page starts at the current item count.
        loadPage(getCount());
    }

    private View findPlayingView() {
        if ( getListView2() == null || ! isPlaybackActive() ) return null;

        // The list view's positions are taken to be one ahead of the adapter's, and the child
        // index counts from the first visible row. For example, with playingPosition 3 and the
        // first visible position 2, the index is 3+1-2=2.
        int playingPositionOnscreen = playingPosition + 1 - getListView2().getFirstVisiblePosition();
        // A row above or below the visible range gives null, so callers fall back to using the
        // player directly.
        if ( playingPositionOnscreen < 0 || playingPosition + 1 > getListView2().getLastVisiblePosition() ) return null;
        return getListView2().getChildAt(playingPositionOnscreen);
    }

    private ShortVideoHolder findPlayingHolder() {
        View view = findPlayingView();
        if ( view == null || ! ( view.getTag() instanceof ShortVideoHolder ) ) {
            return null;
        } else {
            return (ShortVideoHolder) view.getTag();
        }
    }

    /**
     * A visible row is paused through pauseHolder, which saves its time. An off-screen row is
     * paused on the player directly, and no time is saved. Either way the state ends as PAUSE.
     */
    public void pauseVideo() {
        ShortVideoHolder holder = findPlayingHolder();
        if ( holder != null ) {
            pauseHolder(holder);
        } else if ( isPlaybackActive() ) { // The playing row is not visible; pause the player directly.
            if ( playState != PlaybackAction.STOP && mediaPlayer != null ) {
                Log.w(logTag, "Pausing video directly. Seems video no longer visible in list");
                mediaPlayer.pause();
            }
        } // else there is no playing video. nothing to do.

        AdManager.getInstance().pauseAd();
        playState = PlaybackAction.PAUSE;
        fullscreenPlaying = false;
    }

    /**
     * If the video is visible, stop it and release the underlying media player.
     */
    @Override
    public void stopContent() {
        ShortVideoHolder holder = findPlayingHolder();
        if ( holder != null ) {
            pauseHolder(holder);
            holder.videoView.release();
        } else if ( mediaPlayer != null ) {
            Log.w(logTag, "Stopping video directly. Seems video no longer visible in list");
            mediaPlayer.release();
        } // else it was already released.

        // Setting -1 makes the refresh bind every row as a marquee.
        playingPosition = -1;
        playState = PlaybackAction.STOP;
        AdManager.getInstance().stopAds();
        fullscreenPlaying = false;
        notifyDataSetChanged();
    }

    private void pauseHolder(ShortVideoHolder holder) {
        holder.videoView.pause();
        // The time is saved only when the player is prepared and the holder's position is still
        // within the list, so a holder left over from a shorter list writes nothing.
        if ( holder.videoView.isPrepared() && holder.position >= 0 && holder.position < getCount() ) {
            StandardizedDataItem item = getItem(holder.position);
            TemporalVideoData.getInstance().setVideoTime(getAssociatedListViewId(),
                    item.contentType, item.id, holder.videoView.getCurrentTimePosition());
        }
        AdManager.getInstance().pauseAd();
        playState = PlaybackAction.PAUSE;
        fullscreenPlaying = false;
    }

    /**
     * Does nothing without a player. It detaches first, so the player and its position are stored
     * in TemporalVideoData under the list id passed to the activity.
     */
    public void openFullscreen(StandardizedDataItem item, WidgetVideoPlayerView videoView) {
        if ( mediaPlayer != null ) {
            detachMediaPlayer(videoView);

            AdManager.getInstance().detach();
            Intent intent = new Intent(getContext(), ActivityVideoPlayer.class);
            intent.putExtra("data", item);
            intent.putExtra("listId", getAssociatedListViewId());
            getContext().startActivity(intent);
        }
    }

    @Override
    public PlaybackAction getPlayState() {
        return playState;
    }

    @Override
    public boolean isContentReady() {
        ShortVideoHolder holder = findPlayingHolder();
        // Ready only when the playing row is on screen and its view allows the controller.
        return holder != null && holder.videoView.isControllerAllowed();
    }

    @Override
    public void toggleFullScreen() {
        ShortVideoHolder holder = findPlayingHolder();
        if ( holder != null ) {
            holder.videoView.fullScreenToggle();
        }
    }

    /**
     * Stores the player, its source, the caption state and the current position, all keyed by this
     * adapter's list id. Nulling the field afterwards is what makes bindView skip video rows until
     * resume brings the player back.
     */
    public void detachMediaPlayer(WidgetVideoPlayerView detachingView) {

        if (mediaPlayer != null) {
            Log.d(logTag, "detachMediaPlayer " + this.toString());

            //Save the item browser video states
            TemporalVideoData.getInstance().setMediaPlayer(getAssociatedListViewId(), mediaPlayer);
            TemporalVideoData.getInstance().setViewVideoDescriptor(getAssociatedListViewId(), mediaPlayer.getSource());
            TemporalVideoData.getInstance().setCaptionEnabled(getAssociatedListViewId(), detachingView.isCaptionsShown());

            WidgetVideoPlayerView.PlaybackItem item = mediaPlayer.getSource();
            TemporalVideoData.getInstance().setVideoTime(getAssociatedListViewId(), item.getContentType(), item.getItemId(), mediaPlayer.getCurrentPosition());

            detachingView.detachMediaPlayer();
            mediaPlayer = null;
        } else {
            Log.d(logTag, "detachMediaPlayer ignoring request. MediaPlayer already detached");
        }
    }

    @Override
    public void clear() {
        // Empties the list and asks for the first page again.
        clearItems();
        loadPage(0);
    }

    @Override
    public void clearItems() {
        // The player and both id maps are reset before super.clearItems. Late image or video
        // callbacks for old ids then find no state and no position, and they do nothing.
        releasePlayer();
        playingPosition = -1;
        itemStates.clear();
        positionsById.clear();
        playState = PlaybackAction.STOP;
        super.clearItems();
    }

    private void releasePlayer() {
        ShortVideoHolder holder = findPlayingHolder();
        if ( holder != null ) {
            // A visible row saves its time through pauseHolder before release, but only if it is
            // still playing.
            if ( holder.videoView.isPlaying() ) {
                pauseHolder(holder);
            }
            holder.videoView.release();
        } else {
            // With no visible playing row, the shared player is released directly.
            mediaPlayer.release();
        }
        playState = PlaybackAction.STOP;
    }

    @Override
    protected void loadPage(int offset) {
        // Only a request for the first page calls startLoading.
        if ( offset == 0 ) {
            startLoading();
        }
        ContentManagement.getJsonList(getContext(), getCallbacksManager(), ContentServiceManagement.RequestType.SHORTS,
                GroupIds.SHORTS, 0, 10, getSortType(), offset, shortsJsonCallback);
    }

    @Override
    public void onVideoInfo( int itemId, String smilUrl, String videoUrl, final CallbackVideoInfo callback ) {

        // Any earlier stream request is cancelled and its callback removed, so only the latest
        // request can answer.
        if ( videoStreamTask != null ) {
            videoStreamTask.removeCallbacks(videoInfoCallback);
            videoStreamTask.cancel(getContext(), 0, null);
            videoStreamTask = null;
            videoInfoCallback = null;
        }
        // An item id with no recorded position starts no request.
        int position = positionsById.get(itemId, -1);
        if ( position != -1 ) {
            videoInfoCallback = callback;
            StandardizedDataItem item = getItem(position);
            videoStreamTask = ContentManagement.requestVideoStream(getContext(), item.id, smilUrl, videoUrl,
                    item.contentType, getCallbacksManager(), callback);
        }
    }

    @Override
    public void onMediaInfo(String videoUrl, String captionUrl, String captionMimeType) {
        // Shorts does not handle error display
    }

    @Override
    public void onContentFailed(int itemId, StandardizedDataItem.ContentType contentType, String error) {
        final int index = positionsById.get(itemId, -1);

        // Only a failure for the item that is playing tears down the player.
        if ( index != -1 && playingPosition == index ) {
            releasePlayer();
            playingPosition = -1;
            notifyDataSetChanged();
        }
    }

    public boolean isPlaybackActive() {
        return playingPosition != -1;
    }

    @Override
    public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (visibleItemCount > 0 && playingPosition >= 0) {
            // When the list holds more rows than the adapter, positions are shifted by one:
            // playing row 4 is checked as row 5. With firstVisibleItem 6 and 4 visible rows, the
            // range is 6 to 9, so row 5 is off screen and the video pauses.
            int checkForPlayingPosition = (getCount() < totalItemCount) ? playingPosition + 1 : playingPosition;
            Log.d(logTag, String.format("onScroll checking if %d is onscreen from position %d with %d items", checkForPlayingPosition, firstVisibleItem, visibleItemCount));
            if ( checkForPlayingPosition < firstVisibleItem || checkForPlayingPosition >= firstVisibleItem + visibleItemCount ) {
                pauseVideo();
                AdManager.getInstance().pauseAd();
            }
        }
    }
}
