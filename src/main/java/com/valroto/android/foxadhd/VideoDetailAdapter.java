/*
 * Backs a sortable list of GIF, video and message rows, loading pages of ten items and playing at
 * most one video inline. A video row is drawn as a marquee until clicked; the click stores its
 * position in playingPosition, and the next bind turns that row into a player wired to the
 * adapter's single VideoPlayer. The player moves between this adapter and TemporalVideoData, keyed
 * by the associated list id, when full-screen playback starts and when resume runs. Image
 * downloads, page loads and stream lookups report back through callback fields that use itemKey to
 * tell episodes from shorts sharing an id.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valroto.android.foxadhd.WidgetListItemVideoMarquee.DisplayMode;
import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadImage;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadJsonGifs;
import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.talletec.android.tsllib.PageLoadListener;
import com.telly.groundy.TaskHandler;

import java.io.IOException;
import java.util.ArrayList;

public class VideoDetailAdapter extends SortableListAdapter<StandardizedDataItem> implements ContentResultListener {

	private static final String logTag = VideoDetailAdapter.class.getName();


	private VolumeObserver volumeObserver;

	/**
	 * Adapter position of the row shown as an inline player; -1 means none, and getItemViewType
	 * then gives every video row the marquee type.
	 */
	private int playingPosition = -1;

	/**
	 * The one player used by the inline player row; null after detachMediaPlayer hands it to
	 * TemporalVideoData, until resume restores or recreates it.
	 */
	private VideoPlayer mediaPlayer;
	private final WidgetDetailWrapper.UserActionListener userActionListener;
	/**
	 * Keyed by itemKey, so an episode and a short with the same id get separate entries. Filled
	 * as pages arrive and emptied in clearItems.
	 */
	private final SparseArray<StandardizedDataItem> itemsById = new SparseArray<>();
	/**
	 * Per itemKey, true while an image download is pending, so rebinding the row doesn't start a
	 * second request.
	 */
	private final SparseBooleanArray loadingImages = new SparseBooleanArray();
	/**
	 * Per itemKey, the wall-clock time of the last failed image download; a missing entry reads as
	 * 0, which always allows a retry.
	 */
	private final SparseArray<Long> imageFailTimes = new SparseArray<>();
	/**
	 * Shown on white when an image failed recently; stays null if decoding it ran out of memory.
	 */
	private Drawable blockLogo;

	/**
	 * Desired state of the inline player; binds of the player row start or pause it from this
	 * value.
	 */
	private PlaybackAction playState = PlaybackAction.STOP;

	/**
	 * Handle and callback of the one outstanding stream request, kept so onVideoInfo can cancel it
	 * before issuing another.
	 */
	private TaskHandler taskHandler;
	private CallbackVideoInfo videoInfoCallback;

	public VideoDetailAdapter(Context context,	ContentServiceManagement.GroupIds groupIds,
			WidgetDetailWrapper.UserActionListener userActionListener,
			TemporalVideoData.AssociatedListViewId listId) {
		super(context, groupIds, listId);
		this.userActionListener = userActionListener;
		// A player exists from construction so the first bind of a player row can attach it; the
		// first page is requested at offset 0, which also calls startLoading.
		mediaPlayer = new VideoPlayer(context, null, null, null);
		loadPage(0);
		
		try{
			blockLogo = context.getResources().getDrawable(R.drawable.adhd_block_logo);
		}catch(OutOfMemoryError oome){
			blockLogo = null;
			Log.e(logTag, "Unable to allocate image", oome);
		}
	}

	@Override
	public void resume(){

		// resume and pause act as a pair. Registrations made here are undone in pause.
		volumeObserver = VolumeObserver.register(getContext(), this);
		// Only a list with an associated id can have a player cached by detachMediaPlayer; without
		// one, the current player is kept as is.
		if( getAssociatedListViewId() !=
				TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID){
			if( hasCachedMediaPlayer() ) {
				swapMediaPlayer();
			}else if( mediaPlayer == null){
				Log.d(logTag, "Creating new media player in onResume");
				mediaPlayer = new VideoPlayer(getContext(), null, null, null);
			}
		}
		// Reattaches the player to a player row already on screen and restores the caption choice
		// saved for this list.
		WidgetDetailVideoPlayer playerView = findVisiblePlayer();
		if( playerView != null) {
			playerView.getPlayerWidget().attachMediaPlayer(mediaPlayer);
			playerView.getPlayerWidget().setCaptionSelected(TemporalVideoData.getInstance().isCaptionEnabled(getAssociatedListViewId()));
		}
		OrientationBroadcaster.registerListener(getContext(), orientationListener);
	}

	@Override
	public void pause(){
		// pausePlayback sets playState to PAUSE, so a later bind of the player row pauses rather
		// than starts it.
		pausePlayback();
		VolumeObserver.unregister(getContext(), volumeObserver);
		OrientationBroadcaster.unregisterListener(getContext(), orientationListener);
	}

	/**
	 * Takes the player cached for this list and empties that slot, so only this adapter holds it.
	 * Callers check hasCachedMediaPlayer first, which keeps the isPlaying call from seeing null. A
	 * cached player still playing sets playState to PLAY so the next bind keeps it going, and the
	 * player it replaces is released unless it is the same instance.
	 */
	private void swapMediaPlayer(){
		final com.valroto.android.foxadhd.VideoPlayer oldMediaPlayer = mediaPlayer;
		mediaPlayer = TemporalVideoData.getInstance().getMediaPlayer(getAssociatedListViewId());
		TemporalVideoData.getInstance().setMediaPlayer(getAssociatedListViewId(), null);
		if( mediaPlayer.isPlaying()){
			playState = PlaybackAction.PLAY;
		}
		if( oldMediaPlayer != null && oldMediaPlayer != mediaPlayer){
			oldMediaPlayer.release();
		}
	}

	/**
	 * True when detachMediaPlayer left a player in TemporalVideoData for this list and no swap has
	 * taken it yet.
	 */
	private boolean hasCachedMediaPlayer(){
		return TemporalVideoData.getInstance().getMediaPlayer(getAssociatedListViewId()) != null;
	}

	@Override
	public void clear(){
		// clearItems stops playback and empties the item index before the first page is requested
		// again.
		clearItems();
		loadPage(0);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent, int itemViewType) {

		// The integer types match getItemViewType and canReuse; any other value is rejected.
		WidgetDetailWrapper ret;
		switch (itemViewType) {
		case 0:
			ret = new WidgetDetailGif(getContext());
			break;
		case 1:
			ret = new WidgetDetailVideoMarquee(getContext());
			break;
		case 2:
			ret = new WidgetDetailVideoPlayer(getContext());
			break;
		case 3:
			ret = new WidgetDetailMessage(getContext());
			break;
		default:
			throw new IllegalArgumentException("unsupported itemViewType in onCreateView");
		}

		ret.setOnUserActionListener(userActionListener);

		return ret;
	}

	@Override
	public int getItemViewType(int position) {
		// Video rows switch type when clicked: the row at playingPosition gets 2 (player), every
		// other video row 1 (marquee), so notifyDataSetChanged after a click rebuilds that row as
		// a player.
		StandardizedDataItem dataItem = getItem(position);
		int ret;
		switch (dataItem.contentType) {
		case GIF:
		case CACHE_GIF:
			ret = 0;
			break;
		case SHORTS_VIDEO:
		case EPISODE_VIDEO:
			ret = this.playingPosition != position ? 1 : 2;
			break;
		case CACHE_COMMENT:
			ret = 3;
			break;
		default:
			throw new IllegalArgumentException("unsupported contentType");
		}
		return ret;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover the types 0 to 3 returned by getItemViewType.
		return 4;
	}

	@Override
	protected boolean canReuse(View view, int itemViewType) {
		boolean ret;
		// A recycled view is reused only when its class matches the view type; otherwise
		// createView builds a new one.
		if (view == null) {
			ret = false;
		} else {
			switch (itemViewType) {
			case 0:
				ret = view instanceof WidgetDetailGif;
				break;
			case 1:
				ret = view instanceof WidgetDetailVideoMarquee;
				break;
			case 2:
				ret = view instanceof WidgetDetailVideoPlayer;
				break;
			case 3:
				ret = view instanceof WidgetDetailMessage;
				break;
			default:
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	protected void bindView(int position, View view, StandardizedDataItem item) {
		WidgetDetailWrapper viewWrapper = (WidgetDetailWrapper)view;

		viewWrapper.setContent(item);

		final int itemViewType = getItemViewType(position);
		switch (itemViewType) {
		case 0:
			// gif
			break;
		case 1:  {
			WidgetDetailVideoMarquee wi = (WidgetDetailVideoMarquee)viewWrapper;

			// The click listener captures this position, which the click then stores in
			// playingPosition.
			wi.setListeners(new ItemClickListener(position));
			wi.getMarquee().setTitle(FoxAdhdUtils.formatTitle(item.title));

			final String url = item.imageUrl;
			final Bitmap bitmap = BitmapCache.get(url);
			if (bitmap != null){

				wi.getMarquee().setImage(bitmap);
				wi.getMarquee().setMode(DisplayMode.IDLE_WITH_TITLE);
			}
			else {
                if(isImageLoading(item)){
					wi.getMarquee().setMode(DisplayMode.LOADING_IMAGE);
                    break;
                }

                // Elapsed time since the last failure; with no failure recorded the default 0
                // makes this the current time, far above the limit.
                final long imageTime = System.currentTimeMillis() - imageFailTimes.get(itemKey(item), 0L);

                //don't retry an image whose download failed only recently
                int IMAGERELOADTIME = 2000;
                // For example, a failure at time T and a bind at T+1500 ms shows the block logo,
                // while a bind at T+2500 ms downloads again.
                if(imageTime < IMAGERELOADTIME){
                    wi.getMarquee().setImageOnWhite(blockLogo);
					wi.getMarquee().setMode(DisplayMode.IDLE_FAIL_WITH_TITLE);
                    break;
                }

				wi.getMarquee().setMode(DisplayMode.LOADING_IMAGE);
                setImageLoading(item, true);
				// The item's key is passed as the requestId, so the image callback marks the same
				// item even if the rows changed in the meantime.
				ContentManagement.getImage(getContext(), getCallbacksManager(), ContentServiceManagement.GroupIds.SHORTS, itemKey(item), url, Long.MAX_VALUE, imageCallback);
			}

		} break;
		case 2: {

			if( this.getAssociatedListViewId() ==
					TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID){
				// This probably means we are trying to display a video in a view from which
				// we cannot access list position information from the detail intent.  We need
				// this information for video playback
				throw new IllegalStateException("A list UID is required for lists with video content");
			}
			if( this.mediaPlayer != null) {
				WidgetDetailVideoPlayer wi = (WidgetDetailVideoPlayer)viewWrapper;
				WidgetVideoPlayerView widgetVideoPlayer = wi.getPlayerWidget();
				widgetVideoPlayer.attachMediaPlayer(this.mediaPlayer);
				wi.setListeners(new FullscreenClickListener(wi, item),
						new PlaybackErrorListener(),
						new PlaybackCompletionListener());
				wi.setListPosition(position);

				// When the full-screen player reports its video finished, the row is collapsed
				// back to a marquee instead of loading anything.
				if( !TemporalVideoData.getInstance().isFullscreenVideoComplete(this.getAssociatedListViewId())) {
					// A player already holding this item keeps its progress; otherwise the item
					// loads at the time saved for this list, type and id.
					if (!widgetVideoPlayer.isLoadedItem(item.id,  item.contentType)) {
						try {
							widgetVideoPlayer.loadItem(item,
									TemporalVideoData.getInstance().getVideoTime(
											this.getAssociatedListViewId(),
											item.contentType,
											item.id),
											this);

							if( this.playState == PlaybackAction.PLAY) {
								widgetVideoPlayer.startPlayback();
							} else {
								widgetVideoPlayer.pause();
							}
						} catch (IOException e) {
							Log.e(logTag, "Failed to load video due to IOException on id " + item.id);
							FoxAdhdUtils.showToast(this.getContext(),
									this.getContext().getString(R.string.msg_video_play_failed));
							playingPosition = -1;
							playState = PlaybackAction.STOP;
							// The refresh is posted rather than called, so it runs after this bind
							// returns and the failed row is rebuilt as a marquee.
							getListView2().post(new Runnable() {

								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
					} else {
						// Coming back from full screen, playState may be PAUSE or STOP;
						// TemporalVideoData says whether the full-screen player was still playing,
						// and that decides between start and pause.
						if (playState != PlaybackAction.PLAY) {
							this.playState = TemporalVideoData.getInstance()
									.isFullscreenStillPlaying(this.getAssociatedListViewId()) ?
											PlaybackAction.PLAY : PlaybackAction.PAUSE;
						}

						if (playState == PlaybackAction.PLAY) {
							widgetVideoPlayer.startPlayback();
						} else {
							widgetVideoPlayer.pause();
						}
					}

				} else{

					playingPosition = -1;
					playState = PlaybackAction.STOP;
					getListView2().post(new Runnable() {

						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
				// The full-screen flags are read by the bind above and then cleared, so a later
				// bind doesn't act on them again.
				TemporalVideoData.getInstance().clearFullscreenFlags();
			}
		} break;
		case 3:
			WidgetDetailMessage widgetMessage = (WidgetDetailMessage)viewWrapper;
			// Odd positions divisible by three are green, other odd ones pink, even ones blue:
			// positions 0, 1, 2, 3 give blue, pink, blue, green.
			final int backgroundColor = position % 2 != 0 ? (position % 3 ==0 ?
					getContext().getResources().getColor(R.color.cache_message_green) :
						getContext().getResources().getColor(R.color.cache_message_pink)) :
							getContext().getResources().getColor(R.color.cache_message_blue);
			widgetMessage.setTextBackgroundColor(backgroundColor);
			break;
		}
	}

    private void setImageLoading(StandardizedDataItem item, boolean loading){
        loadingImages.put(itemKey(item), loading);
    }

    private boolean isImageLoading(StandardizedDataItem item){
        // SparseBooleanArray gives false for a key never stored, so an item never requested counts
        // as not loading.
        return loadingImages.get(itemKey(item));
    }

    private int itemKey(StandardizedDataItem item){
        // Episode 5 becomes key -5 while short 5 stays 5, so both can sit in the same sparse
        // arrays.
        return item.contentType == StandardizedDataItem.ContentType.EPISODE_VIDEO ? -item.id : item.id;
    }

	@Override
	protected void loadMore(int offset, PageLoadListener listener) {
		// The offset argument is ignored; the next page starts at the current item count.
		loadPage(getCount());
	}

	@Override
	public void onPageLoaded(boolean success, boolean finished, ArrayList<StandardizedDataItem> items) {
		// Items are indexed by itemKey after the base class records the page; a null list from a
		// failed load adds nothing.
		super.onPageLoaded(success, finished, items);

		if (items != null) {
			for (StandardizedDataItem item : items) {
				itemsById.put(itemKey(item), item);
			}
		}
	}

	@Override
	public void onContentFailed(int id, StandardizedDataItem.ContentType itemType, String reason) {
		// The failed item's id and type aren't used; whatever player row is visible is released
		// and every video row returns to its marquee type.
		WidgetDetailVideoPlayer wi = findVisiblePlayer();
		if (wi != null && wi.getPlayerWidget() != null) {
			WidgetVideoPlayerView vw = wi.getPlayerWidget();
			vw.release();
		}

		playingPosition = -1;
		playState = PlaybackAction.STOP;
		notifyDataSetChanged();
	}

	@Override
	public void onMediaInfo(String videoUrl, String captionUrl, String captionMimeType) {
	}
	
	public WidgetDetailVideoPlayer findVisiblePlayer() {
		if (this.playingPosition != -1) {
			// The child index is the position minus the first visible position, plus one; a row
			// off screen gives a negative index or no child, and both lead to null.
			int i = this.playingPosition - getListView2().getFirstVisiblePosition() + 1;
			if (i >= 0) {
				View position = getListView2().getChildAt(i);
				if( position != null){
					if (position instanceof WidgetDetailVideoPlayer) {
						// Its possible that the child view at position is NOT the one we think it is.
						return (WidgetDetailVideoPlayer)position;
					}else{
						Log.e(logTag, "Video player view found but mismatch.");
					}
				}
			}
		}
		return null;
	}
	
	public void pausePlayback() {
		// Set first so a later rebind pauses the row even if no player view is found now.
		playState = PlaybackAction.PAUSE;
		
		WidgetDetailVideoPlayer wi = findVisiblePlayer();
		if (wi != null && wi.getPlayerWidget() != null) {
			WidgetVideoPlayerView vw = wi.getPlayerWidget();
			vw.pause();
		} else if (this.mediaPlayer != null) {
			Log.d(logTag, "Pause video. Video view apparently not currently on screen.");
			this.mediaPlayer.pause();
		}
	}

	public void stopPlayback() {
		WidgetDetailVideoPlayer wi = findVisiblePlayer();
		// Both branches pause before release; the reset below then makes every video row a marquee
		// again.
		if (wi != null) {
			WidgetVideoPlayerView vw = wi.getPlayerWidget();
			vw.pause();
			vw.release();
		} else if(mediaPlayer != null) {
			Log.w(logTag, "Stopping video directly. Seems video no longer visible in list");
			mediaPlayer.pause();
			mediaPlayer.release();
		}
		AdManager.getInstance().stopAds();

		playingPosition = -1;
		playState = PlaybackAction.STOP;
		notifyDataSetChanged();
	}

	protected final CallbackDownloadJsonGifs gifsCallback = new CallbackDownloadJsonGifs() {

		@Override
		public void onReceiveGifsSuccess(String urlStr, int requestId, StandardizedDataList data) {
			// An empty page is passed as true in the finished slot.
			onPageLoaded(true, data.size() == 0, data);
		}

		@Override
		public void onReceiveGifsFailed(String url, int requestId) {
			// Failures and cancellations both report an unsuccessful, unfinished page with no
			// items.
			onPageLoaded(false, false, null);
		}

		@Override
		public void onReceiveGifsCancelled(String url, int requestId) {
			onPageLoaded(false, false, null);
		}
	};


	/**
	 * listens for orientation changes and auto-toggles full-screen status
	 */
	private final BroadcastReceiver orientationListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {

			// Reacts only while this adapter holds a player meant to be playing; the row must also
			// be on screen and allow its controller.
			if( mediaPlayer == null ||
					VideoDetailAdapter.this.playState != PlaybackAction.PLAY ){
				// Nothing is plying, don't need to read
				return;
			}

			WidgetDetailVideoPlayer playerView = VideoDetailAdapter.this.findVisiblePlayer();
			if( playerView != null){

				if(!playerView.getPlayerWidget().isControllerAllowed() ||
						!"com.valroto.android.foxadhd.OrientationStatus".equals(i.getAction())) {
					Log.d(logTag, "onReceive orientation change notification - ignore");
					return;
				}

				Log.d(logTag, "onReceive orientation change notification request");
				// Only landscape triggers a fullscreen toggle. Other values and a missing extra
				// (which gives ORIENTATION_UNDEFINED) are ignored.
				if( i.getIntExtra("orientation", Configuration.ORIENTATION_UNDEFINED)  == Configuration.ORIENTATION_LANDSCAPE) {
					playerView.getPlayerWidget().fullScreenToggle();
				}
			}
		}
	};

	final CallbackDownloadImage imageCallback = new CallbackDownloadImage(){

		@Override
		public void onReceiveImageSuccess(String imageUrl, int requestId, String fileName, Bitmap bitmap) {
			// -1 is treated as an invalid request.
			if (requestId != -1) {
				// The bitmap is cached by URL before the refresh, so the rebind finds it in
				// BitmapCache and shows it.
				BitmapCache.put(imageUrl, bitmap);
				notifyDataSetChanged();
                // requestId is the itemKey of the item the image was requested for.
                loadingImages.put(requestId, false);
				// A zero failure time never blocks a later retry of this item.
				imageFailTimes.put(requestId, 0L);
			} else {
				Log.e(logTag, "Download response contains invalid requestId");
			}
		}

		@Override
		public void onReceiveImageFailed(String url, int requestId) {
			Log.d(logTag, "download image failed ");

            loadingImages.put(requestId, false);
			// The time recorded here holds off new requests for this item for 2000 ms in bindView.
			imageFailTimes.put(requestId, System.currentTimeMillis());
		}

		@Override
		public void onReceiveImageCancelled(String url, int requestId){
			// A cancel clears only the loading flag, so the next bind can request the image at
			// once unless an earlier failure is still under 2000 ms old.
			loadingImages.put(requestId, false);
		}
	};

	@Override
	protected void loadPage(int offset) {
		// Only the first page calls startLoading; later pages come through loadMore.
		if(offset == 0){
			startLoading();
		}
		// Each request asks for 10 items at the given offset with the current sort type.
		ContentManagement.getJsonList(getContext(), getCallbacksManager(), ContentServiceManagement.RequestType.GIFS, getGroupIds(), 0L, 10, getSortType(), offset, gifsCallback);
	}


	@Override
	public void clearItems() {
		// Stopping first releases the player and resets playingPosition while the rows it refers
		// to still exist.
		stopPlayback();
		itemsById.clear();
		super.clearItems();
	}

	@Override
	public void onVideoInfo(int itemId, String smilUrl, String videoUrl, CallbackVideoInfo callback) {

		if(taskHandler != null){
			// There is already a task that is retrieving a URL.
			taskHandler.removeCallbacks(videoInfoCallback);
			taskHandler.cancel(getContext(), 0, null);
			taskHandler = null;
			videoInfoCallback = null;
		}

		// The request comes from the playing row, whose type tells an episode from a short with
		// the same id.
		final StandardizedDataItem playing = playingPosition != -1 ? getItem(playingPosition) : null;
		// When the playing row has the requested id, its key picks the right entry: a playing
		// episode 7 looks up -7. Otherwise itemId is used as is, which matches a short's key.
		final StandardizedDataItem item = itemsById.get(playing != null && playing.id == itemId ? itemKey(playing) : itemId);
		// An id not in the index starts no request, and any earlier one stays cancelled.
		if( item != null) {
			videoInfoCallback = callback;
			this.taskHandler = ContentManagement.requestVideoStream(getContext(), item.id, smilUrl, videoUrl, item.contentType, this.getCallbacksManager(), callback);
		}
	}

	/**
	 * Hands the player, its source and the caption setting to TemporalVideoData under this list's
	 * id, where swapMediaPlayer in resume picks them up. getSource is read before mediaPlayer is
	 * nulled; afterwards bind and the orientation listener skip player work until resume restores
	 * one.
	 */
	public void detachMediaPlayer(WidgetVideoPlayerView videoWidget) {
		Log.d(logTag, "detachMediaPlayer " + this.toString());
		TemporalVideoData.getInstance().setMediaPlayer(this.getAssociatedListViewId(), this.mediaPlayer);
		TemporalVideoData.getInstance().setViewVideoDescriptor(this.getAssociatedListViewId(), this.mediaPlayer.getSource());
		TemporalVideoData.getInstance().setCaptionEnabled(this.getAssociatedListViewId(), videoWidget.isCaptionsShown());
		videoWidget.detachMediaPlayer();
		this.mediaPlayer = null;
	}

	/**
	 * starts inline playback of the clicked item
	 */
	private class ItemClickListener implements View.OnClickListener {

		private final int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Setting playingPosition and refreshing makes getItemViewType return the player type
			// for this row on the next bind, which loads and starts the video because playState is
			// PLAY.
			VideoDetailAdapter.this.playState = PlaybackAction.PLAY;
			VideoDetailAdapter.this.playingPosition = this.position;
			VideoDetailAdapter.this.notifyDataSetChanged();
		}
		
	}

	private class FullscreenClickListener implements View.OnClickListener {

		private final WidgetDetailVideoPlayer player;
		private final StandardizedDataItem item;

		public FullscreenClickListener(WidgetDetailVideoPlayer player, StandardizedDataItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			// The time is saved before detaching, so the next load of this item can resume from
			// it.
			if (VideoDetailAdapter.this.mediaPlayer != null ) {
				this.player.getPlayerWidget().pause();
				TemporalVideoData.getInstance().setVideoTime(
						VideoDetailAdapter.this.getAssociatedListViewId(),
						this.item.contentType,
						this.item.id ,
						this.player.getCurrentPosition());
				VideoDetailAdapter.this.detachMediaPlayer(this.player.getPlayerWidget());
				AdManager.getInstance().detach();
				Intent intent = new Intent(VideoDetailAdapter.this.getContext(), ActivityVideoPlayer.class);
				intent.putExtra("data", this.item);
				intent.putExtra("listId", VideoDetailAdapter.this.getAssociatedListViewId());
				VideoDetailAdapter.this.getContext().startActivity(intent);
			}
		}
	}
	
	private class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			FoxAdhdUtils.showToast(getContext(), getContext().getString(R.string.video_playback_error));
			// Returning true tells MediaPlayer the error is handled, so no completion callback
			// follows; the row falls back to a marquee.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			VideoDetailAdapter.this.playingPosition = -1;
			VideoDetailAdapter.this.playState = PlaybackAction.STOP;
			VideoDetailAdapter.this.notifyDataSetChanged();
			return true;
		}
	}
	
	private class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Completion releases the player and collapses the row back to a marquee.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			playingPosition = -1;
			playState = PlaybackAction.STOP;
			VideoDetailAdapter.this.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);

		// Checked only while a row plays and something is visible.
		if (this.playingPosition >= 0 && visibleItemCount > 0) {
			// Shift by one when the list holds more rows than the adapter
			int previousItem = (this.getCount() < totalItemCount) ? playingPosition + 1 : playingPosition;
			// For example, with first visible 4 and three visible rows, positions 4 to 6 are on
			// screen; a playing position of 7 with no shift pauses the video and its ad.
			if (previousItem < firstVisibleItem
					|| previousItem >= (firstVisibleItem + visibleItemCount)) {

				this.pausePlayback();
				AdManager.getInstance().pauseAd();
			}
		}
	}
}
