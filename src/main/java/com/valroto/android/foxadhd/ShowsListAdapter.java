/*
 * Backs a paged list of shows in which at most one row, chosen by playingPosition, is expanded
 * into its episode list with either an image marquee or an inline video player, and it also drives
 * image fetching and episode downloads. loadPage asks ContentManagement for ten shows at a time,
 * and showsCallback reorders pinned episodes, appends the page, seeds download states from the
 * device registry and fills serialPositions and episodePositions, so callbacks that only carry an
 * id can find their row again. getItemType derives each row's view type from playingPosition and
 * playbackState, and most state changes end in notifyDataSetChanged, so bindView rebuilds rows
 * from that state. A single VideoPlayer is shared by the player rows; it is parked in
 * TemporalVideoData while fullscreen runs and taken back in resume. resume and pause must be
 * called in pairs, because one registers and the other unregisters the listeners and receivers.
 */
package com.valroto.android.foxadhd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.auth.AuthManager;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadImage;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadJsonShows;
import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.VideoDownloadService;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.RegistryPersistentUserState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.valroto.android.foxadhd.data.json.StandardizedDataSerial;
import com.valroto.android.foxadhd.data.json.StandardizedDataSerialList;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.IncrementalListView;
import com.talletec.android.tsllib.NestedListView;
import com.talletec.android.tsllib.PageLoadListener;
import com.talletec.android.tsllib.TsllIoException;
import com.telly.groundy.TaskHandler;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens to both the device registry and the user registry, so download badges and seen counts
 * refresh when either one loads or changes.
 */
public class ShowsListAdapter extends AbstractContentList<StandardizedDataSerial> implements
		RegistryPersistentDeviceState.IDeviceRegistryChangeListener,
		RegistryPersistentUserState.IUserStateRegistryChangeListener, ContentResultListener, ContentHost
{
	private static final String TAG = ShowsListAdapter.class.getName();
	/**
	 * Every page request in loadPage uses this sort order.
	 */
	private static final FoxAdhdUtils.SortType defaultSortType = FoxAdhdUtils.SortType.LATEST;
	/**
	 * Holds the selected episode (index and id) of the expanded serial and whether it is playing,
	 * paused or stopped. getItemType, bindView and the click listeners read and change it, so a
	 * change here alters which view type the expanded row gets.
	 */
	private final PlaybackState playbackState = new PlaybackState();
	/**
	 * Maps an episode id to its serial row and its index in that serial's episode list. It is
	 * filled per page in showsCallback and lets image, download and video-info callbacks turn an
	 * id back into a row. clearItems empties it.
	 */
	private final SparseArray<EpisodePosition> episodePositions = new SparseArray<EpisodePosition>();
	/**
	 * Maps a serial id to its row, for show-image callbacks whose request id is the negated serial
	 * id.
	 */
	private final SparseIntArray serialPositions = new SparseIntArray();
	/**
	 * Per-serial view state keyed by serial id, created on demand in getSerialState, so episode
	 * adapters and scroll positions survive rebinds and recycling.
	 */
	private final SparseArray<SerialState> serialStates = new SparseArray<SerialState>();
	/**
	 * Per-episode download and image-retry state keyed by episode id, created on demand in
	 * getItemState.
	 */
	private final SparseArray<ItemDownloadState> itemStates = new SparseArray<ItemDownloadState>();
	/**
	 * Placeholder shown when an image cannot be fetched; it stays null if the constructor could
	 * not allocate it.
	 */
	private Drawable blockLogo;
	private VolumeObserver volumeObserver;
	private LocalyticsSession localyticsSession;
	/**
	 * Asks the next bind of the expanded row to start playback. It is set when fullscreen returns
	 * while still playing and when a new episode is picked, and cleared once playback starts or is
	 * abandoned.
	 */
	private boolean autoplayPending = false;
	/**
	 * Row index of the expanded serial, or -1 when every row is collapsed.
	 */
	private int playingPosition = -1;
	/**
	 * The one player shared by the player rows. It is null between detachMediaPlayer and the next
	 * resume.
	 */
	private VideoPlayer mediaPlayer;
	/**
	 * Kept with taskHandler so that a new stream request in onVideoInfo can remove the previous
	 * callback and cancel the previous task.
	 */
	private CallbackVideoInfo videoInfoCallback;
	private TaskHandler taskHandler;

	/* ---------------------------------------------------------------------- */
	/*
	 * I N I T I A L I Z A T I O N
	 * ---------------------------------------------------------------------- */
	public ShowsListAdapter(final Context context, final ContentServiceManagement.GroupIds groupIds,
			final TemporalVideoData.AssociatedListViewId associatedListViewId)
	{
		super(context, groupIds, associatedListViewId);
		try
		{
			// Loading the drawable can run out of memory. The catch keeps the adapter usable, and
			// bindMarquee then passes a null placeholder.
			this.blockLogo = context.getResources().getDrawable(R.drawable.adhd_block_logo);
		}
		catch (final OutOfMemoryError e)
		{
			this.blockLogo = null;
			Log.e(ShowsListAdapter.TAG, "Unable to allocate image", e);
		}
		// Created here so that bindView has a player before the first resume.
		this.mediaPlayer = new VideoPlayer(context, null, null, null);
		// The first page is requested at construction; offset 0 also puts the list into its
		// loading state.
		this.loadPage(0);
	}

	@Override public void resume()
	{
		Log.d(ShowsListAdapter.TAG, "onResume");
		this.notifyDataSetChanged();

		// Precondition: the user registry must already be valid here, because the seen-episode
		// badges and the episode adapters read it. A resume without it throws.
		if (!FoxAdhdUtils.getUserState().isValid())
			throw new IllegalArgumentException("user state should have been loaded already");

		// These registrations are undone one for one in pause; a resume without a matching pause
		// registers them twice.
		RegistryPersistentDeviceState.getInstance().addOnChangeListener(this);
		FoxAdhdUtils.getUserState().addOnChangeListener(this);
		this.volumeObserver = VolumeObserver.register(this.getContext(), this);
		LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(this.downloadReceiver,
				new IntentFilter("com.talletec.downloadservice.broadcastaction"));

		// A player parked by detachMediaPlayer is taken back first. Otherwise a new player is made
		// only if the field was nulled and nothing was parked.
		if (this.hasDetachedPlayer())
		{
			this.swapMediaPlayer();
		}
		else if (this.mediaPlayer == null)
		{
			Log.d(ShowsListAdapter.TAG, "Creating new media player in onResume");
			this.mediaPlayer = new VideoPlayer(this.getContext(), null, null, null);
		}

		// The visible player row, if any, is given the current player, since the one it held may
		// have been replaced.
		final PlayerViewHolder holder = this.findPlayingHolder();
		if (holder != null)
		{
			holder.playerView.attachMediaPlayer(this.mediaPlayer);
		}

		OrientationBroadcaster.registerListener(this.getContext(), this.orientationReceiver);
	}

	@Override public void pause()
	{
		Log.d(ShowsListAdapter.TAG, "onPause");

		// pauseVideo runs before stopCurrentVideo because it reads the current time from a
		// prepared player and stores it, and stopCurrentVideo releases that player. The reverse
		// order would lose the resume position.
		this.pauseVideo();
		this.stopCurrentVideo();

		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.downloadReceiver);
		RegistryPersistentDeviceState.getInstance().removeOnChangeListener(this);
		FoxAdhdUtils.getUserState().removeOnChangeListener(this);
		VolumeObserver.unregister(this.getContext(), this.volumeObserver);

		OrientationBroadcaster.unregisterListener(this.getContext(), this.orientationReceiver);
	}

	/**
	 * Takes over the player parked in TemporalVideoData and clears the slot so it is not taken a
	 * second time. The old player is released only if it is a different object, so a player parked
	 * and taken back by the same adapter is not destroyed.
	 */
	private void swapMediaPlayer()
	{
		final VideoPlayer previousPlayer = this.mediaPlayer;

		this.mediaPlayer = TemporalVideoData.getInstance().getMediaPlayer(this.getAssociatedListViewId());
		TemporalVideoData.getInstance().setMediaPlayer(this.getAssociatedListViewId(), null);

		// Playback resumes on the next bind only if fullscreen reported it was still playing when
		// it closed.
		this.autoplayPending = TemporalVideoData.getInstance().isFullscreenStillPlaying(
				this.getAssociatedListViewId());
		if (previousPlayer != null && previousPlayer != this.mediaPlayer)
			previousPlayer.release();
	}

	private boolean hasDetachedPlayer()
	{
		return TemporalVideoData.getInstance().getMediaPlayer(this.getAssociatedListViewId()) != null;
	}

	/**
	 * Inflates one of three row layouts by view type and stores a holder in the view's tag. The
	 * holder's viewType is what canReuse compares later.
	 */
	@Override protected View createView(final LayoutInflater inflater, final ViewGroup parent, final int viewType)
	{
		View item;
		// viewType is the ordinal that getItemViewType returned, so the index always fits
		// values().
		final ShowsListAdapter.ViewType type = ShowsListAdapter.ViewType.values()[viewType];

		switch (type)
		{
			case SHOWS_MARQUEE:
				Log.d(ShowsListAdapter.TAG, "creating show marquee");
				item = inflater.inflate(R.layout.list_item_shows_marquee, parent, false);
				final ShowMarqueeViewHolder showMarquee = new ShowMarqueeViewHolder();

				showMarquee.marquee = (WidgetListItemVideoMarquee) item.findViewById(R.id.video_marquee);
				showMarquee.marquee.setFixedImageAspectRatio(0.5681818181818182);
				// Tapping a collapsed show's image expands that row through MarqueeClickListener.
				showMarquee.marquee.setOnImageClickListener(new MarqueeClickListener(showMarquee));

				showMarquee.viewType = viewType;
				item.setTag(showMarquee);
				break;

			case EPISODE_MARQUEE:
				Log.d(ShowsListAdapter.TAG, "creating episode marquee");
				final MarqueeViewHolder marqueeHolder = new MarqueeViewHolder();
				item = inflater.inflate(R.layout.list_item_shows_episode_marquee, parent, false);
				marqueeHolder.marquee = (WidgetListItemVideoMarquee) item.findViewById(R.id.video_marquee);
				marqueeHolder.marquee.setFixedImageAspectRatio(0.5681818181818182);

				// One listener serves both the overlaid play button and the image, so either tap
				// goes through the same download-only and network checks.
				final PlayButtonClickListener clicker = new PlayButtonClickListener(marqueeHolder);
				marqueeHolder.marquee.setOverlaidPlayButtonOnClickListener(clicker);
				marqueeHolder.marquee.setOnImageClickListener(clicker);

				this.initEpisodeViews(item, marqueeHolder);

				marqueeHolder.viewType = viewType;
				item.setTag(marqueeHolder);
				break;

			case EPISODE_PLAYER:
				Log.d(ShowsListAdapter.TAG, "creating episode video view");

				final PlayerViewHolder playerHolder = new PlayerViewHolder();
				item = inflater.inflate(R.layout.list_item_shows_player, parent, false);
				playerHolder.playerView = (WidgetVideoPlayerView) item.findViewById(R.id.video_holder);
				// These three listeners are adapter fields shared by every player row, so they act
				// on adapter state, not on a given row.
				playerHolder.playerView.setOnFullScreenClickListener(this.fullScreenClickListener);
				playerHolder.playerView.setOnVideoErrorListener(this.errorListener);
				playerHolder.playerView.setOnCompletionListener(this.completionListener);

				this.initEpisodeViews(item, playerHolder);

				playerHolder.viewType = viewType;
				item.setTag(playerHolder);
				break;

			default:
				// Not reachable with the three current values; it guards a value added to ViewType
				// without a layout here.
				throw new UnsupportedOperationException("Unsupported view type");
		}

		return item;
	}

	/**
	 * The listeners keep the holder, not a position, and bindView updates holder.position, so a
	 * recycled view's listeners always act on the row it currently shows.
	 */
	private void initEpisodeViews(final View item, final EpisodeViewHolder holder)
	{
		holder.episodeList = (NestedListView) item.findViewById(R.id.episode_list);
		holder.episodeList.setOnScrollListener(new EpisodeScrollListener(holder));
		holder.episodeList.setOnItemClickListener(new EpisodeItemClickListener(holder));

		holder.expansionButton = (ImageButton) item.findViewById(R.id.expansion_button);
		holder.expansionButton.setOnClickListener(new ExpansionClickListener(holder));
	}

	@Override protected void bindView(final int position, final View view, final StandardizedDataSerial item)
	{
		// The type is computed again from current state; it matches the view only because canReuse
		// refuses views whose holder type differs.
		final ViewType type = this.getItemType(position);

		switch (type)
		{
			case SHOWS_MARQUEE:
				final ShowMarqueeViewHolder showMarquee = (ShowMarqueeViewHolder) view.getTag();
				// Stored so the click listeners know which row they belong to after recycling.
				showMarquee.position = position;

				showMarquee.marquee.setTitle(item.title);
				showMarquee.marquee.setPlayButtonVisible(false);

				// An episode index of -1 makes bindMarquee fetch the show image and show the
				// unseen-episode badge.
				this.bindMarquee(showMarquee.marquee, position, -1);
				break;

			case EPISODE_MARQUEE:
				final MarqueeViewHolder marqueeHolder = (MarqueeViewHolder) view.getTag();

				marqueeHolder.position = position;

				marqueeHolder.marquee.setTitle(item.title);

				// bindEpisodes returns the selected episode, selecting row 0 when nothing is
				// selected, and the marquee shows that episode's image.
				final int episodeIndex = this.bindEpisodes(position, item, marqueeHolder);

				this.bindMarquee(marqueeHolder.marquee, position, episodeIndex);

				// The play button is clicked after layout through post, which runs
				// PlayButtonClickListener; that sets PLAY and the episode indices, so the next
				// rebind turns the row into EPISODE_PLAYER. If the video already finished in
				// fullscreen, playback is reset instead and the row stays a marquee.
				if (this.autoplayPending)
				{
					if (!TemporalVideoData.getInstance().isFullscreenVideoComplete(this.getAssociatedListViewId()))
					{
						marqueeHolder.marquee.post(new Runnable()
						{
							@Override public void run()
							{
								marqueeHolder.marquee.clickPlayButton();
							}
						});
					}
					else
					{
						Log.d(ShowsListAdapter.TAG, "Abort autoplay. Video completed in fullscreen mode.");
						ShowsListAdapter.this.playbackState.reset();
						ShowsListAdapter.this.autoplayPending = false;
						ShowsListAdapter.this.notifyDataSetChanged();
					}
				}
				// The fullscreen flags are cleared after the first bind that reads them, so later
				// rebinds do not act on them again.
				TemporalVideoData.getInstance().clearFullscreenFlags();
				break;

			case EPISODE_PLAYER:
				final PlayerViewHolder playerHolder = (PlayerViewHolder) view.getTag();

				playerHolder.position = position;
				// Kept in the holder for pauseVideo and the fullscreen button, which look the
				// episode up by serial row and this index.
				playerHolder.episodeIndex = this.bindEpisodes(position, item, playerHolder);

				// With no player, because it is parked for fullscreen, the row is bound without
				// loading anything.
				if (this.mediaPlayer != null)
				{
					if (!TemporalVideoData.getInstance().isFullscreenVideoComplete(this.getAssociatedListViewId()))
					{
						final StandardizedDataItem episode = this.getEpisodeItem(playerHolder.position,
								playerHolder.episodeIndex);
						try
						{
							playerHolder.playerView.attachMediaPlayer(this.mediaPlayer);
							playerHolder.playerView.setCaptionSelected(TemporalVideoData.getInstance().isCaptionEnabled(this.getAssociatedListViewId()));
							// notifyDataSetChanged rebinds this row often, so the episode is
							// loaded only if the player does not already hold it. A fresh load
							// starts at the time stored in TemporalVideoData, which
							// EpisodeItemClickListener sets to 0 for a newly picked episode.
							if (!playerHolder.playerView.isLoadedItem(episode.id, episode.contentType))
							{
								final int videoTime = TemporalVideoData.getInstance().getVideoTime(
										this.getAssociatedListViewId(), episode.contentType, episode.id);
								playerHolder.playerView.loadItem(episode, videoTime, this);
							}
							else
							{
								// If the player already holds this episode, only a fullscreen
								// session that was still playing can ask for autoplay.
								this.autoplayPending = TemporalVideoData.getInstance().isFullscreenStillPlaying(
										this.getAssociatedListViewId());
							}

							// restore previous video state
							if (this.autoplayPending || this.playbackState.getState() == PlaybackAction.PLAY)
							{
								// autoplayPending is cleared only when the player reports it is
								// playing, so a later bind tries again if startPlayback did not
								// start at once.
								this.playbackState.setState(PlaybackAction.PLAY);
								playerHolder.playerView.startPlayback();
								if (playerHolder.playerView.isPlaying())
									this.autoplayPending = false;
							}
							else
							{
								this.playbackState.setState(PlaybackAction.PAUSE);
								playerHolder.playerView.pause();
							}
						}
						catch (final IOException e)
						{
							// A failed load releases the player, so the row falls back to a
							// marquee. The posted refresh runs after the current layout pass.
							Log.e(ShowsListAdapter.TAG, "Episode video load failed. " + episode.id, e);
							FoxAdhdUtils.showToast(this.getContext(),
									this.getContext().getString(R.string.msg_video_play_failed));

							this.releasePlayer(playerHolder);

							// schedule refresh
							this.getListView2().post(new Runnable()
							{
								@Override public void run()
								{
									ShowsListAdapter.this.notifyDataSetChanged();
								}
							});
						}
					}
					else
					{
						// The episode finished in fullscreen, so the player is released and its
						// saved state dropped. releasePlayer resets the episode index to -1, so
						// the row becomes EPISODE_MARQUEE on the next bind.
						this.releasePlayer(playerHolder);
						TemporalVideoData.getInstance().clearEpisodeVideoState(this.getAssociatedListViewId());
						AdManager.getInstance().stopAds();

						// schedule refresh
						this.getListView2().post(new Runnable()
						{
							@Override public void run()
							{
								ShowsListAdapter.this.notifyDataSetChanged();
							}
						});
					}
					TemporalVideoData.getInstance().clearFullscreenFlags();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Gives the row the serial's shared EpisodeListAdapter and restores the scroll state that
	 * EpisodeScrollListener saved. Returns the selected episode index. For example, an expanded
	 * serial with no selection gets row 0 selected and returns 0.
	 */
	private int bindEpisodes(final int position, final StandardizedDataSerial item, final EpisodeViewHolder holder)
	{
		final SerialState state = this.getSerialState(item);
		holder.episodeList.setAdapter(state.episodeAdapter);
		if (state.parcelState != null)
		{
			holder.episodeList.onRestoreInstanceState(state.parcelState);
		}

		int episodeIndex = this.findPlayingEpisode(position);

		if (episodeIndex == -1)
		{
			((EpisodeListAdapter) holder.episodeList.getAdapter()).setSelectedPosition(0);
			episodeIndex = 0;
		}

		return episodeIndex;
	}

	/**
	 * Sets the indices back to -1, so getItemType turns the expanded row into EPISODE_MARQUEE.
	 * holder may be null when the player row is not on screen; the state is cleared and the list
	 * refreshed either way.
	 */
	private void releasePlayer(final PlayerViewHolder holder)
	{
		this.playbackState.reset();
		this.playbackState.setState(PlaybackAction.STOP);
		this.autoplayPending = false;
		if (holder != null)
		{
			holder.playerView.release();
		}
		AdManager.getInstance().stopAds();
		this.notifyDataSetChanged();
	}

	/**
	 * Each view type is reported as its enum ordinal, which createView maps back with values().
	 */
	@Override public int getItemViewType(final int position)
	{
		return this.getItemType(position).ordinal();
	}

	/**
	 * The order matters: createView indexes values() by view type, and getViewTypeCount uses the
	 * last ordinal plus one, so a new value must go before EPISODE_PLAYER or the count must be
	 * changed.
	 */
	private enum ViewType
	{
		SHOWS_MARQUEE, EPISODE_MARQUEE, EPISODE_PLAYER
	}

	/**
	 * Example: with playingPosition 3, row 5 is SHOWS_MARQUEE. Row 3 is EPISODE_PLAYER when
	 * playbackState holds episode index 2 and serial 3's list has row 2 selected; if row 1 is
	 * selected instead, or the index is -1, it is EPISODE_MARQUEE.
	 */
	public ViewType getItemType(final int position)
	{
		final ViewType type;

		if (!this.isPlayingPosition(position))
		{
			type = ViewType.SHOWS_MARQUEE;
		}
		else if (this.playbackState.getEpisodeIndex() != -1
				&& this.playbackState.getEpisodeIndex() == this.findPlayingEpisode(position))
		{
			type = ViewType.EPISODE_PLAYER;
		}
		else
		{
			type = ViewType.EPISODE_MARQUEE;
		}

		return type;
	}

	@Override public int getViewTypeCount()
	{
		// Three types, ordinals 0 to 2.
		return ViewType.EPISODE_PLAYER.ordinal() + 1;
	}

	@Override protected boolean canReuse(final View view, final int viewType)
	{
		// A player view is never reused, so its WidgetVideoPlayerView is never handed to another
		// row. Other views are reused only when their holder has the same type as the one asked
		// for.
		if (view == null || viewType == ViewType.EPISODE_PLAYER.ordinal())
			return false;
		final ViewHolderBase holder = (ViewHolderBase) view.getTag();
		return holder.viewType == viewType;
	}

	/**
	 * Creates the serial's state on first use, with an EpisodeListAdapter over serial.episodes in
	 * the order showsCallback left it after moving pinned episodes to the front.
	 */
	private SerialState getSerialState(final StandardizedDataSerial serial)
	{
		SerialState state = this.serialStates.get(serial.id);
		if (state == null)
		{
			state = new SerialState();
			state.episodeAdapter = new EpisodeListAdapter(this.getContext(), serial.episodes, this.getGroupIds(),
					FoxAdhdUtils.getUserState(), this.downloadRequester, this.stateProvider);
			this.serialStates.put(serial.id, state);
		}
		return state;
	}

	/**
	 * An episode index of -1 together with STOP means nothing is selected; getItemType relies on
	 * the -1.
	 */
	private static class PlaybackState
	{
		private PlaybackAction state = PlaybackAction.STOP;
		private int episodeIndex = -1;
		private int episodeId = -1;
		private String videoUrl;
		private String captionUrl;
		private String captionMimeType;

		public PlaybackAction getState()
		{
			return this.state;
		}

		public void setState(final PlaybackAction state)
		{
			this.state = state;
		}

		public int getEpisodeIndex()
		{
			return this.episodeIndex;
		}

		public int getEpisodeId()
		{
			return this.episodeId;
		}

		public void reset()
		{
			this.setIndices(-1, -1);
			this.setState(PlaybackAction.STOP);
		}

		/**
		 * Changing the episode clears the media info, so stream and caption details of a previous
		 * episode never stay with a new one.
		 */
		public void setIndices(final int episodeIndex, final int episodeId)
		{
			this.episodeIndex = episodeIndex;
			this.episodeId = episodeId;
			this.videoUrl = null;
			this.captionUrl = null;
			this.captionMimeType = null;
		}

		public void setMediaInfo(final String videoUrl, final String captionUrl, final String captionMimeType)
		{
			this.videoUrl = videoUrl;
			this.captionUrl = captionUrl;
			this.captionMimeType = captionMimeType;
		}
	}

	private static class ViewHolderBase
	{
		/**
		 * -1 until the first bind; EpisodeScrollListener skips saving while it is -1.
		 */
		public int position = -1;
		public int viewType = -1;
	}

	private static class ShowMarqueeViewHolder extends ViewHolderBase
	{
		public WidgetListItemVideoMarquee marquee;
	}

	private static class EpisodeViewHolder extends ViewHolderBase
	{
		public NestedListView episodeList;
		public ImageButton expansionButton;
	}

	private static class MarqueeViewHolder extends EpisodeViewHolder
	{
		public WidgetListItemVideoMarquee marquee;
	}

	private static class PlayerViewHolder extends EpisodeViewHolder
	{
		public WidgetVideoPlayerView playerView;
		/**
		 * Index in the serial's episode list of the episode this player row shows, as set by
		 * bindView.
		 */
		public int episodeIndex;
	}

	/**
	 * Collapses the expanded row: it releases the player, drops the saved video state, marks every
	 * episode of the serial as seen so its unseen badge clears, and sets playingPosition to -1 so
	 * every row becomes a show marquee.
	 */
	private class ExpansionClickListener implements View.OnClickListener
	{
		private final EpisodeViewHolder holder;

		public ExpansionClickListener(final EpisodeViewHolder holder)
		{
			this.holder = holder;
		}

		@Override public void onClick(final View v)
		{
			final PlayerViewHolder playerHolder = ShowsListAdapter.this.findPlayingHolder();
			ShowsListAdapter.this.releasePlayer(playerHolder);
			TemporalVideoData.getInstance().clearEpisodeVideoState(ShowsListAdapter.this.getAssociatedListViewId());
			AdManager.getInstance().stopAds();

			ShowsListAdapter.this.markSerialSeen(this.holder.position);

			ShowsListAdapter.this.playingPosition = -1;
			ShowsListAdapter.this.notifyDataSetChanged();
		}
	}

	private class PlayButtonClickListener implements View.OnClickListener
	{
		private final MarqueeViewHolder holder;

		public PlayButtonClickListener(final MarqueeViewHolder holder)
		{
			this.holder = holder;
		}

		@Override public void onClick(final View v)
		{
			// The playing episode is the selected row of the serial's episode list; below 0 the
			// user is asked to pick an episode.
			final int episodeIndex = ShowsListAdapter.this.findPlayingEpisode(this.holder.position);
			if (episodeIndex >= 0)
			{
				final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(this.holder.position,
						episodeIndex);

				// A downloaded episode counts as offline and skips both the network warning and
				// the download-only prompt.
				final boolean offline = ShowsListAdapter.this.stateProvider.getDownloadState(episode.id) == DownloadStatus.DOWNLOADED;

				// The network toast only warns; the steps below still run.
				if (!offline && !DeviceUtils.isNetworkAvailable(ShowsListAdapter.this.getContext()))
				{
					FoxAdhdUtils.showToast(ShowsListAdapter.this.getContext(), "Network unavailable.");
				}

				// A download-only episode that is not downloaded cannot be streamed. A logged-in
				// user is offered a download, and anyone else gets a popup that sends a login
				// request.
				if (!offline && episode.downloadOnly)
				{
					if (UserSession.getInstance().isProfileLoaded())
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								ShowsListAdapter.this.getContext());
						builder.setMessage(ShowsListAdapter.this.getContext().getString(
								R.string.download_only_logged_in)).setCancelable(false).setNegativeButton("Cancel",
								null).setPositiveButton("Download", new DialogInterface.OnClickListener()
						{
							@Override public void onClick(final DialogInterface dialog, final int which)
							{
								// episodeIndex is an index into the expanded serial's list, which
								// DownloadRequester resolves against playingPosition.
								ShowsListAdapter.this.downloadRequester.onItemDownloadRequested(episodeIndex);
							}
						});
						builder.create().show();
					}
					else
					{
						FoxAdhdUtils.showPopup(ShowsListAdapter.this.getContext(),
								ShowsListAdapter.this.getListView2(),
								ShowsListAdapter.this.getContext().getString(R.string.login_first_download),
								new View.OnClickListener()
						{
							@Override public void onClick(final View v)
							{
								LoginRequestBroadcasts.sendLoginRequest(ShowsListAdapter.this.getContext());
							}
						});
					}
				}
				else
				{
					// EpisodeItemClickListener compares the stored episode id with the clicked row id.
					ShowsListAdapter.this.playbackState.setIndices(episodeIndex, episode.id);
					// Together with the indices, PLAY makes getItemType return EPISODE_PLAYER for
					// this row, and the rebind loads and starts the video in bindView.
					ShowsListAdapter.this.playbackState.setState(PlaybackAction.PLAY);
					ShowsListAdapter.this.notifyDataSetChanged();
				}
			}
			else
			{
				FoxAdhdUtils.showToast(ShowsListAdapter.this.getContext(),
						ShowsListAdapter.this.getContext().getString(R.string.select_episode_from_list));
			}
		}
	}

	private class EpisodeScrollListener implements AbsListView.OnScrollListener
	{
		private final ViewHolderBase holder;

		public EpisodeScrollListener(final ViewHolderBase holder)
		{
			this.holder = holder;
		}

		@Override public void onScrollStateChanged(final AbsListView view, final int scrollState)
		{
		}

		/**
		 * Saves the episode list's scroll state on every scroll into the serial's state, so
		 * bindEpisodes can restore it when the row is rebound or recycled.
		 */
		@Override public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount)
		{
			if (this.holder.position != -1)
			{
				final StandardizedDataSerial item = ShowsListAdapter.this.getItem(this.holder.position);
				final SerialState state = ShowsListAdapter.this.getSerialState(item);
				state.parcelState = view.onSaveInstanceState();
			}
		}
	}

	private class EpisodeItemClickListener implements AdapterView.OnItemClickListener
	{
		private final EpisodeViewHolder holder;

		public EpisodeItemClickListener(final EpisodeViewHolder holder)
		{
			this.holder = holder;
		}

		@Override
		public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id)
		{
			// Clicking the episode that is already selected does nothing; only a different id
			// changes playback.
			if (id != ShowsListAdapter.this.playbackState.getEpisodeId())
			{
				if (this.holder instanceof PlayerViewHolder)
				{
					// Only a player row has a player to release. A marquee row just drops ads and
					// resets the playback state.
					ShowsListAdapter.this.releasePlayer((PlayerViewHolder) this.holder);
					TemporalVideoData.getInstance().clearEpisodeVideoState(
							ShowsListAdapter.this.getAssociatedListViewId());
				}
				AdManager.getInstance().stopAds();
				ShowsListAdapter.this.playbackState.reset();

				// The new episode starts from zero, keyed by episode id as pauseVideo and bindView key it.
				TemporalVideoData.getInstance().setVideoTime(ShowsListAdapter.this.getAssociatedListViewId(),
						StandardizedDataItem.ContentType.EPISODE_VIDEO, (int) id, 0);

				final int serialIndex = this.holder.position;
				final StandardizedDataSerial item = ShowsListAdapter.this.getItem(serialIndex);
				// Clearing the pending image lets bindMarquee request the newly selected episode's
				// image.
				ShowsListAdapter.this.getSerialState(item).clearPending();

				ShowsListAdapter.this.notifyDataSetChanged();

				// enable auto play for certain items
				final RegistryPersistentDeviceState registry = RegistryPersistentDeviceState.getInstance();
				final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(serialIndex, position);
				// Set after notifyDataSetChanged; the rebind runs on a later layout pass, so it
				// still sees the flag and clicks play. A download-only episode autoplays only if
				// it is already downloaded.
				ShowsListAdapter.this.autoplayPending = !episode.downloadOnly || registry.isDownloaded(episode.id);
			}
		}
	}

	private class MarqueeClickListener implements View.OnClickListener
	{
		private final ShowMarqueeViewHolder holder;

		public MarqueeClickListener(final ShowMarqueeViewHolder holder)
		{
			this.holder = holder;
		}

		@Override public void onClick(final View v)
		{
			// Pausing first stores the current time of the old episode before its player is
			// released below.
			ShowsListAdapter.this.pauseVideo();
			AdManager.getInstance().stopAds();

			// Switching to another serial marks the previously expanded one as seen, which clears
			// its unseen badge.
			if (ShowsListAdapter.this.playingPosition != -1
					&& ShowsListAdapter.this.playingPosition != this.holder.position)
				ShowsListAdapter.this.markSerialSeen(ShowsListAdapter.this.playingPosition);

			ShowsListAdapter.this.playingPosition = this.holder.position;

			// report activity and recycle view
			if (ShowsListAdapter.this.localyticsSession != null)
			{
				ShowsListAdapter.this.localyticsSession.tagEvent(PageTitles.getTitle("episodes"));
			}

			final PlayerViewHolder playerHolder = ShowsListAdapter.this.findPlayingHolder();
			// Any inline player is released before the new row expands, so no player row stays
			// open on the old serial.
			ShowsListAdapter.this.releasePlayer(playerHolder);
			TemporalVideoData.getInstance().clearEpisodeVideoState(ShowsListAdapter.this.getAssociatedListViewId());
			AdManager.getInstance().stopAds();

			ShowsListAdapter.this.notifyDataSetChanged();

			// Posted so that the list is repositioned after the rebind has laid out the expanded
			// row.
			ShowsListAdapter.this.getListView2().post(new Runnable()
			{
				@Override public void run()
				{
					Log.v(ShowsListAdapter.TAG, String.format("count %d, reposition %d",
							ShowsListAdapter.this.getCount(), ShowsListAdapter.this.playingPosition));
					ShowsListAdapter.this.requestReposition(ShowsListAdapter.this.playingPosition);
				}
			});
		}
	}

	/**
	 * Shows the cached image if there is one. Otherwise it requests the image unless a request for
	 * this index is pending, or shows the placeholder if the last failure was 1000 ms ago or less.
	 * Example: a failure stored at 5000 ms leaves a bind at 5400 ms on the placeholder, and a bind
	 * at 6200 ms retries. The default time of 0 lets the first request through.
	 */
	private void bindMarquee(final WidgetListItemVideoMarquee marquee, final int position, final int episodeIndex)
	{
		final StandardizedDataSerial item = this.getItem(position);

		if (episodeIndex == -1)
			Log.d(ShowsListAdapter.TAG, "requesting show image " + position);
		else
			Log.d(ShowsListAdapter.TAG, "requesting episode image " + episodeIndex + " out of possible "
					+ item.episodes.size());

		final String url = this.getImageUrl(position, episodeIndex);
		final Bitmap cachedBitmap = BitmapCache.get(url);

		// A cache hit resets the failure time to 0 and clears the pending flag, so a later miss on
		// this image retries at once.
		if (cachedBitmap != null)
		{
			Log.d(ShowsListAdapter.TAG, "Showing cached image " + url);
			if (episodeIndex == -1)
			{
				marquee.setUnseenCount(this.countUnseenEpisodes(position));
				marquee.setMode(WidgetListItemVideoMarquee.DisplayMode.SHOW_IMAGE);
			}
			else
			{
				marquee.setMode(WidgetListItemVideoMarquee.DisplayMode.IDLE);
			}
			marquee.setImage(cachedBitmap);

			this.setImageRequestTime(position, episodeIndex, 0);
			this.getSerialState(item).clearPending();
		}
		else
		{
			// Only one image per serial can be pending. While this index is pending the marquee is
			// left in its current mode until the callback triggers a rebind.
			if (!this.getSerialState(item).isPending(episodeIndex))
			{
				// don't retry images whose last request was very recent
				final long lastRefresh = episodeIndex == -1 ? this.getSerialState(item).timestamp : this
						.getItemState(this.getEpisodeItem(position, episodeIndex)).lastRefresh;

				if (System.currentTimeMillis() - lastRefresh > 1000)
				{
					Log.d(ShowsListAdapter.TAG, "Requesting image " + url);
					this.getSerialState(item).setPending(episodeIndex);
					this.requestImage(url, position, episodeIndex);
					marquee.setMode(WidgetListItemVideoMarquee.DisplayMode.LOADING_IMAGE);
				}
				else
				{
					Log.d(ShowsListAdapter.TAG, "Showing placeholder because failed to get image " + url);

					marquee.setImageOnWhite(this.blockLogo);

					this.getSerialState(item).clearPending();
					marquee.setMode(WidgetListItemVideoMarquee.DisplayMode.IDLE_FAIL_WITH_TITLE);
				}

			}
		}
	}

	/**
	 * Counts episodes of the serial that the user registry has not marked seen, for the show
	 * marquee's badge.
	 */
	private int countUnseenEpisodes(final int position)
	{
		int unseenCount = 0;
		final StandardizedDataSerial serial = this.getItem(position);
		final RegistryPersistentUserState user = FoxAdhdUtils.getUserState();
		for (final StandardizedDataItem episode : serial.episodes)
		{
			if (!user.hasSeenEpisode(episode.id))
				unseenCount++;
		}
		return unseenCount;
	}

	/**
	 * Creates the episode's state on first use, so callers never get null.
	 */
	private ItemDownloadState getItemState(final StandardizedDataItem episode)
	{
		ItemDownloadState state = this.itemStates.get(episode.id);
		if (state == null)
		{
			state = new ItemDownloadState();
			this.itemStates.put(episode.id, state);
		}
		return state;
	}

	/**
	 * Callers pass 0 after a successful image and the current time after a failure; bindMarquee
	 * compares against this time to throttle retries. Index -1 stores it on the serial, other
	 * indices on the episode.
	 */
	private void setImageRequestTime(final int position, final int episodeIndex, final long time)
	{
		if (episodeIndex == -1)
		{
			this.getSerialState(this.getItem(position)).timestamp = time;
		}
		else
		{
			this.getItemState(this.getEpisodeItem(position, episodeIndex)).lastRefresh = time;
		}
	}

	/**
	 * Adds every episode id of the serial to the user registry, then redraws the serial's episode
	 * list so its NEW marks update.
	 */
	private void markSerialSeen(final int position)
	{
		final StandardizedDataSerial item = this.getItem(position);
		final RegistryPersistentUserState user = FoxAdhdUtils.getUserState();
		for (final StandardizedDataItem episode : item.episodes)
		{
			user.addSeenEpisodeId(episode.id);
		}
		if (this.getSerialState(item).episodeAdapter != null)
			this.getSerialState(item).episodeAdapter.notifyDataSetChanged();
	}

	/**
	 * For a show, serial.imageUrl is the one showsCallback copied from the serial's last episode
	 * as received.
	 */
	private String getImageUrl(final int position, final int episodeIndex)
	{
		final StandardizedDataSerial serial = this.getItem(position);

		Log.d(ShowsListAdapter.TAG, "get image " + String.valueOf(position) + " " + String.valueOf(episodeIndex));
		return episodeIndex != -1 ? this.getEpisodeItem(position, episodeIndex).imageUrl : serial.imageUrl;
	}

	/**
	 * Goes through getSerialState, so it creates the serial's state if it does not exist yet.
	 */
	private int getSelectedEpisodeIndex(final int position)
	{
		// The selected row of the serial's episode list is used as the playing episode index.
		return this.getSerialState(this.getItem(position)).episodeAdapter.getSelectedPosition();
	}

	/**
	 * Returns -1 for any row that is not expanded, so collapsed rows never report a playing
	 * episode.
	 */
	private int findPlayingEpisode(final int position)
	{
		return this.isPlayingPosition(position) ? this.getSelectedEpisodeIndex(position) : -1;
	}

	/**
	 * Clears items and state, then reloads from offset 0, which shows the loading state again.
	 */
	@Override public void clear()
	{
		this.clearItems();
		this.notifyDataSetInvalidated();
		this.loadPage(0);
	}

	/**
	 * Example: after two full pages getCount() is 20, so the next request starts at 20. The given
	 * listener is not used; completion reaches the base class through onPageLoaded in
	 * showsCallback.
	 */
	@Override protected void loadMore(final int offset, final PageLoadListener listener)
	{
		// The offset argument is ignored. The next offset is derived from how many shows are
		// already loaded.
		this.loadPage(this.getCount());
	}

	/**
	 * An offset of zero marks a fresh first load and shows the loading state, while loadMore
	 * passes the current item count.
	 */
	private void loadPage(final int offset)
	{
		if (offset == 0)
		{
			this.startLoading();
		}
		// The page size of 10 here must match the end check in showsCallback, which treats a
		// shorter page as the last.
		ContentManagement.getJsonList(this.getContext(), this.getCallbacksManager(),
				ContentServiceManagement.RequestType.SERIES, this.getGroupIds(), 0, 10,
				ShowsListAdapter.defaultSortType, offset, this.showsCallback);
	}

	public final CallbackDownloadJsonShows showsCallback = new CallbackDownloadJsonShows()
	{
		@Override public void onReceiveShowsSuccess(final String tag, final int id,
				final StandardizedDataSerialList shows)
		{
			Log.v(ShowsListAdapter.TAG, "download shows " + shows.size());
			// Example: a page of 7 marks the end. A full page of 10 does not, so the next load may
			// come back empty and mark the end then.
			final boolean end = shows.size() < 10;
			final int oldCount = ShowsListAdapter.this.getCount();

			/* process content with pin-to-top first */
			for (final StandardizedDataSerial serial : shows)
			{
				final int size = serial.episodes.size();

				if (size > 0)
				{
					// The show image is taken from the last episode before pinned episodes are
					// moved.
					serial.imageUrl = serial.episodes.get(size - 1).imageUrl;
				}

				// Each pinned episode is moved to the front. Example: [a, b, P, c] becomes [P, a,
				// b, c] at k = 2. With two pins, [a, P1, b, P2] becomes [P1, a, b, P2] and then
				// [P2, P1, a, b], so the later pin ends up first.
				for (int k = 0; k < size; k++)
				{
					if (serial.episodes.get(k).pinToTop != 0)
					{
						serial.episodes.add(0, serial.episodes.remove(k));
					}
				}
			}

			// Appends the page and reports whether it is the last. The position maps below are
			// filled only after this, so the new rows already have their indices.
			ShowsListAdapter.this.onPageLoaded(true, end, shows);

			// Seeds each episode's state from the registry: downloaded gets 100 percent, anything
			// else NOT_DOWNLOADED with 0.
			final RegistryPersistentDeviceState registry = RegistryPersistentDeviceState.getInstance();
			for (final StandardizedDataSerial serial : shows)
			{
				for (final StandardizedDataItem episode : serial.episodes)
				{
					final ItemDownloadState state = ShowsListAdapter.this.getItemState(episode);
					if (registry.isDownloaded(episode.id))
					{
						state.downloadState = DownloadStatus.DOWNLOADED;
						state.progress = 100;
					}
					else
					{
						state.downloadState = DownloadStatus.NOT_DOWNLOADED;
						state.progress = 0;
					}
				}
			}

			// Only the rows this page added are indexed. Example: oldCount 10 and 7 new shows map
			// rows 10 to 16.
			for (int i = oldCount; i < ShowsListAdapter.this.getCount(); i++)
			{
				final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(i);
				ShowsListAdapter.this.serialPositions.put(serial.id, i);

				for (int k = 0; k < serial.episodes.size(); k++)
				{
					final StandardizedDataItem episode = serial.episodes.get(k);
					ShowsListAdapter.this.episodePositions.put(episode.id, new EpisodePosition(i, k));
				}
			}
		}

		@Override public void onReceiveShowsFailed(final String tag, final int id)
		{
			Log.v(ShowsListAdapter.TAG, "download shows json failed");
			// A failed page is reported with no items, then a toast tells the user.
			ShowsListAdapter.this.onPageLoaded(false, false, null);
			FoxAdhdUtils.showToast(ShowsListAdapter.this.getContext(),
					ShowsListAdapter.this.getContext().getString(R.string.download_unavailable));
		}

		@Override public void onReceiveShowsCancelled(final String tag, final int id)
		{
		}
	};

	public final CallbackDownloadImage imageCallback = new CallbackDownloadImage()
	{
		// Caches the bitmap by URL even if its row is gone, so a later bind finds it. The list is
		// refreshed only when this image is still the serial's pending one, since a late reply for
		// an index that is no longer pending would otherwise rebind for nothing.
		@Override public void onReceiveImageSuccess(final String url, final int id, final String path,
				final Bitmap bitmap)
		{
			Log.v(ShowsListAdapter.TAG, "image received");
			if (bitmap == null)
				throw new IllegalArgumentException("Successful image retrieval should not be null");

			BitmapCache.put(url, bitmap);

			final int position = ShowsListAdapter.this.findSerialPosition(id);
			final int episodeIndex = ShowsListAdapter.this.findEpisodeIndex(id);
			// -1 for the row means the id is unknown; -2 for the episode means an episode id no
			// longer in episodePositions. Show requests give -1 as the episode index, which
			// passes.
			if (position != -1 && episodeIndex != -2)
			{
				final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(position);
				if (ShowsListAdapter.this.getSerialState(serial).isPending(episodeIndex))
				{
					ShowsListAdapter.this.getSerialState(serial).clearPending();
					ShowsListAdapter.this.notifyDataSetChanged();
				}
			}
			else
			{
				Log.w(ShowsListAdapter.TAG, String.format(
						"Received image for an item no longer in the list. id=%d pos=%d eppos=%d", id, position,
						episodeIndex));
			}
		}

		// Records the failure time, which makes bindMarquee show the placeholder for the next 1000
		// ms. The toast is shown only for the image that is still pending.
		@Override public void onReceiveImageFailed(final String url, final int id)
		{
			Log.e(ShowsListAdapter.TAG, "download failed request ID " + String.valueOf(id));

			final int position = ShowsListAdapter.this.findSerialPosition(id);
			final int episodeIndex = ShowsListAdapter.this.findEpisodeIndex(id);
			if (position != -1 && episodeIndex != -2)
			{
				ShowsListAdapter.this.setImageRequestTime(position, episodeIndex, System.currentTimeMillis());

				final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(position);
				if (ShowsListAdapter.this.getSerialState(serial).isPending(episodeIndex))
				{
					ShowsListAdapter.this.getSerialState(serial).clearPending();
					ShowsListAdapter.this.notifyDataSetChanged();
					FoxAdhdUtils.showToast(ShowsListAdapter.this.getContext(),
							ShowsListAdapter.this.getContext().getString(R.string.download_unavailable));
				}
			}
			else
			{
				Log.w(ShowsListAdapter.TAG, String.format(
						"Received image for an item no longer in the list. id=%d pos=%d eppos=%d", id, position,
						episodeIndex));
			}
		}

		// A cancelled request clears the pending flag without recording a time, so the next bind
		// may request the image again at once.
		@Override public void onReceiveImageCancelled(final String url, final int id)
		{
			final int position = ShowsListAdapter.this.findSerialPosition(id);
			final int episodeIndex = ShowsListAdapter.this.findEpisodeIndex(id);
			if (position != -1 && episodeIndex != -2)
			{
				final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(position);
				if (ShowsListAdapter.this.getSerialState(serial).isPending(episodeIndex))
				{
					ShowsListAdapter.this.getSerialState(serial).clearPending();
				}
			}
			else
			{
				Log.w(ShowsListAdapter.TAG, String.format(
						"Received image for an item no longer in the list. id=%d pos=%d eppos=%d", id, position,
						episodeIndex));
			}
		}
	};

	/**
	 * Throws IndexOutOfBoundsException when either index is out of range. stateProvider and
	 * downloadReceiver catch it for ids whose rows have changed.
	 */
	private StandardizedDataItem getEpisodeItem(final int position, final int episodeIndex)
			throws IndexOutOfBoundsException
	{
		if (position >= 0 && position < this.getCount())
		{
			final ArrayList<StandardizedDataItem> episodes = this.getItem(position).episodes;
			if (episodeIndex >= 0 && episodeIndex < episodes.size())
			{
				return episodes.get(episodeIndex);
			}
		}
		throw new IndexOutOfBoundsException();
	}

	private void requestImage(final String url, final int position, final int episodeIndex)
	{
		// The request id encodes whether the image is a show or an episode image; the callbacks
		// decode it with findSerialPosition and findEpisodeIndex.
		final int itemId = this.imageRequestIdFor(position, episodeIndex);
		ContentManagement.getImage(this.getContext(), this.getCallbacksManager(), this.getGroupIds(), itemId, url,
				Long.MAX_VALUE, this.imageCallback);
	}

	/** Show images are requested with the negated serial id, episode images with the episode id. */
	private int imageRequestIdFor(final int position, final int episodeIndex)
	{
		// Example: serial 42 with index -1 gives -42; its episode with id 907 gives 907.
		return episodeIndex == -1 ? -this.getItem(position).id : this.getEpisodeItem(position, episodeIndex).id;
	}

	private int findSerialPosition(final int requestId)
	{
		final int position;
		// A negative request id was built from a serial id (see imageRequestIdFor), so it is looked up
		// in serialPositions under the positive id. For example, -42 looks up serial 42.
		if (requestId < 0)
		{
			// The key check is needed because SparseIntArray.get returns 0 for a missing key, and
			// 0 is a valid row.
			position = this.serialPositions.indexOfKey(-requestId) >= 0 ? this.serialPositions.get(-requestId) : -1;
		}
		else
		{
			// A positive id is an episode id, and its entry gives the row of the serial that owns
			// the episode.
			final EpisodePosition episodePosition = this.episodePositions.get(requestId);
			position = episodePosition != null ? episodePosition.serialIndex : -1;
		}
		return position;
	}

	/** Returns -1 for a show image request and -2 when the episode is no longer known. */
	private int findEpisodeIndex(final int requestId)
	{
		final int episodeIndex;
		if (requestId < 0)
		{
			episodeIndex = -1;
		}
		else
		{
			final EpisodePosition episodePosition = this.episodePositions.get(requestId);
			// Example: episode 907 stored at (4, 2) returns 2, and an id that is not stored
			// returns -2.
			episodeIndex = episodePosition != null ? episodePosition.episodeIndex : -2;
		}
		return episodeIndex;
	}

	/**
	 * Answers download queries by episode id for the episode adapters and the play button. Ids
	 * that are unknown or out of range answer 0 and NOT_DOWNLOADED.
	 */
	final DownloadStateProvider stateProvider = new DownloadStateProvider()
	{
		@Override public int getProgress(final int contentId)
		{
			final EpisodePosition position = ShowsListAdapter.this.episodePositions.get(contentId);
			if (position != null)
			{
				try
				{
					final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(position.serialIndex,
							position.episodeIndex);
					return ShowsListAdapter.this.getItemState(episode).getProgress();
				}
				catch (final IndexOutOfBoundsException e)
				{
					Log.w(ShowsListAdapter.TAG, "Get download percent on item not currently in list");
				}
			}
			return 0;
		}

		@Override public DownloadStatus getDownloadState(final int contentId)
		{
			final EpisodePosition position = ShowsListAdapter.this.episodePositions.get(contentId);
			if (position != null)
			{
				try
				{
					final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(position.serialIndex,
							position.episodeIndex);
					return ShowsListAdapter.this.getItemState(episode).getDownloadState();
				}
				catch (final IndexOutOfBoundsException e)
				{
					Log.w(ShowsListAdapter.TAG, "Get download state on item not currently in list");
				}
			}
			return DownloadStatus.NOT_DOWNLOADED;
		}
	};

	/**
	 * One shared callback, so only the episode position set last is remembered while authorization
	 * runs.
	 */
	private final DownloadAuthCallback authCallback = new DownloadAuthCallback();
	private final DownloadRequester downloadRequester = new DownloadRequester();

	/**
	 * Handles download and delete requests from the episode lists. A position here is an index
	 * into the list of the serial at playingPosition. The flow is: login check, Wi-Fi check or
	 * confirmation, progress dialog, a background SMIL and caption check, then a message to
	 * messageHandler that queues the download or asks for authorization.
	 */
	private class DownloadRequester implements EpisodeListAdapter.EpisodeActionListener
	{
		private ProgressDialog downloadDialog;

		DownloadRequester()
		{
		}

		@Override public void onItemDownloadRequested(final int position)
		{
			// Without a loaded profile no download starts; the popup offers to send a login
			// request instead.
			if (!UserSession.getInstance().isProfileLoaded())
			{
				FoxAdhdUtils.showPopup(ShowsListAdapter.this.getContext(), ShowsListAdapter.this.getListView2(),
						ShowsListAdapter.this.getContext().getString(R.string.login_first_download),
						new View.OnClickListener()
						{
							@Override public void onClick(final View v)
							{
								LoginRequestBroadcasts.sendLoginRequest(ShowsListAdapter.this.getContext());
							}
						});
			}
			else if (!DeviceUtils.isWifiConnected(ShowsListAdapter.this.getContext()))
			{
				// Off Wi-Fi the download waits for the user's confirmation, and the progress
				// dialog appears only after Download is tapped.
				final AlertDialog.Builder builder = new AlertDialog.Builder(ShowsListAdapter.this.getContext());
				builder.setMessage(ShowsListAdapter.this.getContext().getString(R.string.confirm_non_wifi_download))
						.setCancelable(false).setNegativeButton("Cancel", null)
						.setPositiveButton("Download", new DialogInterface.OnClickListener()
						{
							@Override public void onClick(final DialogInterface dialog, final int which)
							{
								DownloadRequester.this.downloadDialog = FoxAdhdUtils
										.createProgressDialog(ShowsListAdapter.this.getContext());
								DownloadRequester.this.checkSmilAndDownload(position, null);
							}
						});
				builder.create().show();
			}
			else
			{
				this.downloadDialog = FoxAdhdUtils.createProgressDialog(ShowsListAdapter.this.getContext());
				this.checkSmilAndDownload(position, null);
			}
		}

		/**
		 * The token is null on the first try. After authorization, DownloadAuthCallback calls this
		 * again with the token. The episode is resolved on the calling thread, and the background
		 * thread reports back only through messageHandler messages.
		 */
		private void checkSmilAndDownload(final int position, final String token)
		{
			// The serial is read at call time, so collapsing or switching rows before this runs
			// changes which serial's episode is used.
			final int serialPosition = ShowsListAdapter.this.playingPosition;
			if (serialPosition >= 0 && position >= 0)
			{
				final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(serialPosition, position);

				new Thread(new Runnable()
				{
					@Override public void run()
					{
						try
						{
							final String smilUrl = FoxAdhdUtils.appendThePlatformParams(episode.videoUrl,
									FoxAdhdUtils.VideoFormat.SMIL, token);

							Log.d(ShowsListAdapter.TAG, "Video download doing smil check: " + smilUrl);
							// The captions go next to the file the download will write, where the
							// download service looks for them.
							VideoDownloadService.downloadCaptionFile(smilUrl,
									VideoDownloadService.makeCaptionFilenameFromVideoFilename(new File(ShowsListAdapter.this
											.getContext().getFilesDir(), episode.downloadHashKey + ".mp4").getAbsolutePath()));

							// A caption check that succeeded leads to queueing; arg1 carries the
							// episode position.
							ShowsListAdapter.this.messageHandler.obtainMessage(
									ShowsListAdapter.MessageHandler.QUEUE_FOR_DOWNLOAD, position, 0).sendToTarget();
						}
						catch (final NoSuchAlgorithmException e)
						{
							e.printStackTrace();
						}
						catch (final TsllIoException e)
						{
							// A TsllIoException leads to an authorization request, and a token
							// then retries the check.
							ShowsListAdapter.this.messageHandler.obtainMessage(
									ShowsListAdapter.MessageHandler.DO_DOWNLOAD_AUTH, position, 0).sendToTarget();
						}
						catch (final RuntimeException e)
						{
							ShowsListAdapter.this.messageHandler.obtainMessage(
									ShowsListAdapter.MessageHandler.HIDE_PROGRESS).sendToTarget();
						}
					}
				}).start();
			}
		}

		/**
		 * Marks the episode QUEUED at 0 percent, redraws the serial's episode list and hands the
		 * episode to the registry's download queue.
		 */
		private void queueDownload(final int position)
		{
			final int serialPosition = ShowsListAdapter.this.playingPosition;
			if (serialPosition >= 0 && position >= 0)
			{
				final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(serialPosition, position);

				ShowsListAdapter.this.getItemState(episode).downloadState = DownloadStatus.QUEUED;
				ShowsListAdapter.this.getItemState(episode).progress = 0;
				// cancelled is cleared so that progress broadcasts for the new download are applied
				// again after an earlier cancel.
				ShowsListAdapter.this.getItemState(episode).cancelled = false;

				final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(serialPosition);
				ShowsListAdapter.this.getSerialState(serial).episodeAdapter.notifyDataSetChanged();

				RegistryPersistentDeviceState.getInstance().queueVideoForDownload(ShowsListAdapter.this.getContext(),
						episode);
			}
		}

		@Override public void onDeleteRequested(final int contentId, final int position)
		{
			// Resolved against playingPosition; contentId is used for the registry calls below and
			// episode.id for the service cancel.
			final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(
					ShowsListAdapter.this.playingPosition, position);

			VideoDownloadService.cancelDownload(episode.id);

			// Read before removeSavedVideo, so it tells whether a finished file existed. That
			// decides which analytics event is sent: Delete Episode, or Download Episode with
			// result Canceled.
			final boolean deleted = RegistryPersistentDeviceState.getInstance().isDownloaded(contentId);
			RegistryPersistentDeviceState.getInstance().removeDownloadFromQueue(contentId);
			RegistryPersistentDeviceState.getInstance().removeSavedVideo(contentId);

			RegistryPersistentDeviceState.getInstance().save(ShowsListAdapter.this.getContext());

			ShowsListAdapter.this.getItemState(episode).downloadState = DownloadStatus.NOT_DOWNLOADED;
			ShowsListAdapter.this.getItemState(episode).progress = 0;
			// cancelled = true makes downloadReceiver ignore late progress or completion broadcasts
			// for the item.
			ShowsListAdapter.this.getItemState(episode).cancelled = true;

			final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(ShowsListAdapter.this.playingPosition);
			ShowsListAdapter.this.getSerialState(serial).episodeAdapter.notifyDataSetChanged();

			if (ShowsListAdapter.this.localyticsSession != null)
			{
				try
				{
					final HashMap<String, String> attributes = new HashMap<String, String>();
					// Example: season 3, episode 7 is written as S03E07.
					attributes.put("Episode", String.format("S%02dE%02d", episode.episodeSeason, episode.episodeNum));
					attributes.put("Show", episode.episodeShowName);
					if (deleted)
						ShowsListAdapter.this.localyticsSession.tagEvent("Delete Episode", attributes);
					else
					{
						attributes.put("Result", "Canceled");
						ShowsListAdapter.this.localyticsSession.tagEvent("Download Episode", attributes);
					}
				}
				catch (final RuntimeException e)
				{
					Log.e(ShowsListAdapter.TAG, "Localytics error", e);
				}
			}
		}

		/**
		 * Safe to call twice, because the field is nulled after the first dismiss.
		 */
		void dismissDialog()
		{
			if (this.downloadDialog != null)
			{
				this.downloadDialog.dismiss();
				this.downloadDialog = null;
			}
		}
	}

	/**
	 * Resumes or ends a download after authorization: a token retries the SMIL check for the
	 * stored position, and a failure or abort dismisses the progress dialog.
	 */
	private class DownloadAuthCallback implements AuthManager.AuthCallback
	{
		private int requestedPosition;

		public DownloadAuthCallback()
		{
		}

		/**
		 * MessageHandler sets this right before doAuthorization, so the token reply retries the
		 * same episode.
		 */
		public void setRequestedPosition(final int requestedPosition)
		{
			this.requestedPosition = requestedPosition;
		}

		@Override public void onAuthorizationFailed(final String requiredResource, final boolean isVideoDenied,
				final String details)
		{
			Log.d(ShowsListAdapter.TAG, "download auth request failed");
			ShowsListAdapter.this.downloadRequester.dismissDialog();
			FoxAdhdUtils.showMessageDialog(ShowsListAdapter.this.getContext(), null,
					ShowsListAdapter.this.getContext().getString(R.string.mvpd_access_denied));
		}

		@Override public void onTokenReceived(final String requiredResource, final String token)
		{
			Log.d(ShowsListAdapter.TAG, "download auth request successful");
			ShowsListAdapter.this.downloadRequester.checkSmilAndDownload(this.requestedPosition, token);
		}

		@Override public void onAuthorizationCleared(final String requiredResource)
		{
			Log.d(ShowsListAdapter.TAG, "download auth request aborted");
			ShowsListAdapter.this.downloadRequester.dismissDialog();
		}
	}

	/**
	 * Created with the no-argument Handler constructor when the adapter is built, so its messages
	 * run on that thread's Looper. This is where the download thread's results reach the dialog
	 * and the episode list.
	 */
	private class MessageHandler extends Handler
	{
		public static final int DO_DOWNLOAD_AUTH = 0;
		public static final int QUEUE_FOR_DOWNLOAD = 1;
		public static final int HIDE_PROGRESS = 2;

		@Override public void handleMessage(final Message msg)
		{
			// what selects the action; arg1 carries the episode position for the first two codes.
			super.handleMessage(msg);
			switch (msg.what)
			{
				case DO_DOWNLOAD_AUTH:
					Log.d(ShowsListAdapter.TAG, "Video download auth request");
					final int position = msg.arg1;
					// The position is stored before authorization starts, because the callback is
					// shared and only receives a token.
					ShowsListAdapter.this.authCallback.setRequestedPosition(position);
					AuthManager.getInstance().doAuthorization(ShowsListAdapter.this.authCallback);
					break;
				case QUEUE_FOR_DOWNLOAD:
					Log.d(ShowsListAdapter.TAG, "Video queue for download");
					final int videoIndex = msg.arg1;
					// The download is queued and the dialog closed on this handler's thread, since
					// the background thread only sends messages.
					ShowsListAdapter.this.downloadRequester.queueDownload(videoIndex);
					ShowsListAdapter.this.downloadRequester.dismissDialog();
					break;
				case HIDE_PROGRESS:
					Log.d(ShowsListAdapter.TAG, "Video download request canceled");
					ShowsListAdapter.this.downloadRequester.dismissDialog();
					break;
			}
		}

	}

	/**
	 * Must exist before checkSmilAndDownload first runs; as a field it is created during
	 * construction.
	 */
	private final MessageHandler messageHandler = new MessageHandler();

	/**
	 * timestamp is the time of the last show-image failure, 0 after a success. pendingIndex is a
	 * single slot: -1 means the show image, 0 and up an episode image, and Integer.MIN_VALUE means
	 * nothing pending, because -1 is already taken.
	 */
	private class SerialState
	{
		public long timestamp;
		public EpisodeListAdapter episodeAdapter;
		public Parcelable parcelState;
		private int pendingIndex = Integer.MIN_VALUE;

		@JsonIgnore public void clearPending()
		{
			this.pendingIndex = Integer.MIN_VALUE;
		}

		@JsonIgnore public void setPending(final int episodeIndex)
		{
			this.pendingIndex = episodeIndex;
		}

		@JsonIgnore public boolean isPending(final int episodeIndex)
		{
			return this.pendingIndex == episodeIndex;
		}
	}

	/**
	 * lastRefresh is the episode image's last failure time. lastUpdate throttles progress redraws;
	 * its start value of -1500 lets the first progress broadcast through the 1500 ms check.
	 */
	private static class ItemDownloadState
	{
		private boolean cancelled = false;
		private int progress = 0;
		public long lastRefresh = 0;
		private DownloadStatus downloadState = DownloadStatus.NOT_DOWNLOADED;
		public long lastUpdate = -1500L;

		public ItemDownloadState()
		{
		}

		public int getProgress()
		{
			return this.progress;
		}

		public DownloadStatus getDownloadState()
		{
			return this.downloadState;
		}

		public boolean isCancelled()
		{
			return this.cancelled;
		}
	}

	/**
	 * Lets EpisodeListAdapter ask about download state by content id without seeing this adapter's
	 * maps.
	 */
	public interface DownloadStateProvider
	{
		int getProgress(int contentId);

		DownloadStatus getDownloadState(int contentId);
	}

	/**
	 * A row and index recorded when the page was loaded. Users still go through getEpisodeItem,
	 * which throws when either index is outside the current list.
	 */
	private class EpisodePosition
	{
		final int serialIndex;
		final int episodeIndex;

		public EpisodePosition(final int serialIndex, final int episodeIndex)
		{
			this.serialIndex = serialIndex;
			this.episodeIndex = episodeIndex;
		}
	}

	private boolean isPlayingPosition(final int position)
	{
		// A position of -1 never counts as playing, even when nothing is expanded.
		return this.playingPosition != -1 && this.playingPosition == position;
	}

	/*
	 * Callbacks
	 */
	final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		// Receives progress, completion and failure commands from the download service while the
		// adapter is between resume and pause. Each command maps its item id through
		// episodePositions, and ids that are not in the list are ignored.
		@Override public void onReceive(final Context context, final Intent intent)
		{
			if ("com.talletec.downloadservice.broadcastaction".equals(intent.getAction()))
			{
				switch (intent.getIntExtra("com.talletec.downloadservice.command_type", 0))
				{
					case VideoDownloadService.UPDATE_PROGRESS:
						final Bundle extra = intent.getParcelableExtra("com.talletec.downloadservice.extra");
						final int progress = intent.getIntExtra("com.talletec.downloadservice.progress", 0);

						final int id = ContentManagement.getDownloadVideoItemId(extra);
						final EpisodePosition position = ShowsListAdapter.this.episodePositions.get(id);
						if (position != null)
						{
							final int serialIndex = position.serialIndex;
							final int episodeIndex = position.episodeIndex;
							try
							{
								final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(serialIndex,
										episodeIndex);
								final ItemDownloadState itemState = ShowsListAdapter.this.getItemState(episode);
								// A cancelled item ignores late progress, so a cancel is not
								// overwritten with IN_PROGRESS.
								if (!itemState.isCancelled())
								{
									itemState.downloadState = DownloadStatus.IN_PROGRESS;
									itemState.progress = progress;

									// Progress is stored on every broadcast, but the list is
									// redrawn at most every 1500 ms. Example: after a redraw at
									// 10000 ms, a broadcast at 10900 ms only stores, and one at
									// 11500 ms redraws.
									if (System.currentTimeMillis() - itemState.lastUpdate >= 1500L)
									{
										itemState.lastUpdate = System.currentTimeMillis();

										final StandardizedDataSerial serial = ShowsListAdapter.this
												.getItem(serialIndex);
										ShowsListAdapter.this.getSerialState(serial).episodeAdapter
												.notifyDataSetChanged();
									}
								}
							}
							catch (final IndexOutOfBoundsException e)
							{
								Log.w(ShowsListAdapter.TAG, "download update received on item not currently in list");
							}
						}
						break;
					case VideoDownloadService.DOWNLOAD_COMPLETE:
						final Bundle extra2 = intent.getParcelableExtra("com.talletec.downloadservice.extra");
						final int id2 = ContentManagement.getDownloadVideoItemId(extra2);
						final EpisodePosition position2 = ShowsListAdapter.this.episodePositions.get(id2);
						if (position2 != null)
						{
							final int serialIndex = position2.serialIndex;
							final int episodeIndex = position2.episodeIndex;
							try
							{
								final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(serialIndex,
										episodeIndex);
								final ItemDownloadState itemState = ShowsListAdapter.this.getItemState(episode);

								// Completion is reported as NOT_DOWNLOADED when the item was
								// marked cancelled by onDeleteRequested (a cancel or delete), so a
								// finish that races a cancel does not show the episode as
								// downloaded.
								itemState.downloadState = itemState.cancelled ? DownloadStatus.NOT_DOWNLOADED
										: DownloadStatus.DOWNLOADED;
								itemState.progress = 0;
								// The flags are reset so a later download of the same episode
								// starts clean, and a lastUpdate of 0 lets its first progress
								// redraw at once.
								itemState.cancelled = false;
								itemState.lastUpdate = 0;

								if (ShowsListAdapter.this.localyticsSession != null)
								{
									try
									{
										final HashMap<String, String> attributes = new HashMap<String, String>();
										attributes.put("Episode", String.format("S%02dE%02d", episode.episodeSeason,
												episode.episodeNum));
										attributes.put("Show", episode.episodeShowName);
										attributes.put("Result", "Completed");
										ShowsListAdapter.this.localyticsSession.tagEvent("Download Episode",
												attributes);
									}
									catch (final RuntimeException e)
									{
										Log.e(ShowsListAdapter.TAG, "Localytics error", e);
									}
								}

								final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(serialIndex);
								ShowsListAdapter.this.getSerialState(serial).episodeAdapter.notifyDataSetChanged();
							}
							catch (final IndexOutOfBoundsException e)
							{
								Log.w(ShowsListAdapter.TAG, "download complete on item not currently in list");
							}
						}
						break;
					case VideoDownloadService.DOWNLOAD_FAILED:
						final Bundle extra3 = intent.getParcelableExtra("com.talletec.downloadservice.extra");
						final String errorMessage = intent
								.getStringExtra("com.talletec.downloadservice.error_message");
						final int id3 = ContentManagement.getDownloadVideoItemId(extra3);
						final EpisodePosition position3 = ShowsListAdapter.this.episodePositions.get(id3);
						if (position3 != null)
						{
							final int serialIndex = position3.serialIndex;
							final int episodeIndex = position3.episodeIndex;
							try
							{
								final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(serialIndex,
										episodeIndex);
								final ItemDownloadState itemState = ShowsListAdapter.this.getItemState(episode);

								// A failure returns the item to NOT_DOWNLOADED; the service's
								// message is shown only when the id maps to a row.
								itemState.downloadState = DownloadStatus.NOT_DOWNLOADED;
								itemState.progress = 0;
								itemState.cancelled = false;
								itemState.lastUpdate = 0;

								final StandardizedDataSerial serial = ShowsListAdapter.this.getItem(serialIndex);
								ShowsListAdapter.this.getSerialState(serial).episodeAdapter.notifyDataSetChanged();
							}
							catch (final IndexOutOfBoundsException e)
							{
								Log.w(ShowsListAdapter.TAG, "download fail on item not currently in list");
							}

							FoxAdhdUtils.showToastWithDuration(ShowsListAdapter.this.getContext(), errorMessage,
									Toast.LENGTH_LONG);
						}
						break;
				}

			}

		}
	};

	/**
	 * Resets playback when the episode video finishes.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		// stopCurrentVideo releases the visible player, and reset sets the episode index to -1, so
		// the row becomes a marquee on the rebind.
		@Override public void onCompletion(final MediaPlayer player)
		{
			ShowsListAdapter.this.stopCurrentVideo();
			ShowsListAdapter.this.playbackState.reset();

			ShowsListAdapter.this.autoplayPending = false;
			ShowsListAdapter.this.notifyDataSetChanged();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		@Override public boolean onError(final MediaPlayer player, final int what, final int extra)
		{
			FoxAdhdUtils.showToast(ShowsListAdapter.this.getContext(),
					ShowsListAdapter.this.getContext().getString(R.string.video_playback_error));
			ShowsListAdapter.this.stopCurrentVideo();
			ShowsListAdapter.this.playbackState.reset();

			ShowsListAdapter.this.autoplayPending = false;
			ShowsListAdapter.this.notifyDataSetChanged();
			return true;
		}

	};

	/**
	 * Releases the visible player's widget and marks playback STOP, but keeps the episode indices.
	 * The row therefore stays a player row, and on its next bind bindView finds STOP and leaves
	 * the video paused unless autoplay is pending.
	 */
	private void stopCurrentVideo()
	{
		if (this.playingPosition != -1)
		{
			final PlayerViewHolder holder = this.findPlayingHolder();
			if (holder != null)
			{
				if (holder.playerView != null)
				{
					holder.playerView.release();
				}
				else
				{
					Log.wtf(ShowsListAdapter.TAG, "video widget null");
				}
			}
			else
			{
				Log.w(ShowsListAdapter.TAG,
						"Current video holder does not contain a video. Perhaps content changed.");
			}
			this.playbackState.setState(PlaybackAction.STOP);
		}
	}

	/**
	 * The device registry decides what counts as downloaded, so all states are rebuilt once it
	 * loads.
	 */
	@Override public void onDeviceRegistryLoaded()
	{
		this.refreshDownloadStates();
	}

	/** Another user's seen episodes: the NEW badges are drawn again. */
	@Override public void onUserRegistryLoaded()
	{
		this.notifyDataSetChanged();
	}

	/**
	 * The arguments are not used; any registry change rebuilds the states of all loaded episodes.
	 */
	@Override public void onDownloadedRegistryUpdate(final StandardizedDataItem video,
			final RegistryPersistentDeviceState.RegistryState state)
	{
		this.refreshDownloadStates();
	}

	/**
	 * Rebuilds every loaded episode's state from the registry: downloaded gets 100 percent, and
	 * any other state becomes NOT_DOWNLOADED with 0. Instead of rebinding the list, it then
	 * updates visible rows of the expanded serial in place.
	 */
	private void refreshDownloadStates()
	{
		final IncrementalListView listView = (IncrementalListView) this.getListView2();
		final RegistryPersistentDeviceState registry = RegistryPersistentDeviceState.getInstance();
		for (int i = 0; i < this.getCount(); i++)
		{
			final StandardizedDataSerial serial = this.getItem(i);
			for (final StandardizedDataItem episode : serial.episodes)
			{
				final ItemDownloadState state = this.getItemState(episode);
				if (registry.isDownloaded(episode.id))
				{
					state.downloadState = DownloadStatus.DOWNLOADED;
					state.progress = 100;
				}
				else
				{
					state.downloadState = DownloadStatus.NOT_DOWNLOADED;
					state.progress = 0;
				}

				final EpisodePosition position = this.episodePositions.get(episode.id);
				if (listView != null && position != null)
				{
					if (this.playingPosition == position.serialIndex) // selected series
					{
						// Converts the adapter row to a child index of the list view, or -1 when
						// the row is off screen.
						final int listPos = this.getListPosition(position.serialIndex);
						if (listPos != -1)
						{
							final View serialItem = listView.getChildAt(listPos);
							if (serialItem != null)
							{
								final EpisodeViewHolder holder = (EpisodeViewHolder) serialItem.getTag();
								if (holder != null)
								{
									final int firstPos = holder.episodeList.getFirstVisiblePosition();
									// Example: with the episode list's first visible row at 3,
									// episode 5 is child 2 of that list.
									if (position.episodeIndex >= firstPos
											&& position.episodeIndex <= holder.episodeList.getLastVisiblePosition())
									{
										final ListItemEpisode item = (ListItemEpisode) holder.episodeList
												.getChildAt(position.episodeIndex - firstPos);
										if (item != null)
										{
											item.setDownloadState(state.getDownloadState(), state.getProgress());
										}
									}
								}
								else
								{
									Log.w(ShowsListAdapter.TAG, "Download update. Visible but expected tag not found.");
								}
							}
							else
							{
								Log.w(ShowsListAdapter.TAG, "Download update. Should be visible but is not");
							}
						}
					}
				}
				else
				{
					Log.d(ShowsListAdapter.TAG, "Download update. Item not in list or list not yet prepared.");
				}
			}
		}
	}

	/**
	 * Adds one row before subtracting the first visible position. Example: row 4 with first
	 * visible 2 gives child 3. The result is -1 when the row is above the screen or when position
	 * + 1 is past the last visible position.
	 */
	private int getListPosition(final int position)
	{
		int listPos = -1;
		if (this.getListView2() != null)
		{
			listPos = position + 1 - this.getListView2().getFirstVisiblePosition();
			if (listPos < 0 || position + 1 > this.getListView2().getLastVisiblePosition())
				listPos = -1;
		}
		return listPos;
	}

	@Override public void clearItems()
	{
		// Video is stopped before the states and maps are dropped, so stopCurrentVideo can still
		// find the player row. Callbacks that arrive later find no entry and are ignored.
		this.stopCurrentVideo();
		this.serialPositions.clear();
		this.episodePositions.clear();
		this.serialStates.clear();
		this.itemStates.clear();

		this.playbackState.reset();
		this.autoplayPending = false;
		this.playingPosition = -1;

		super.clearItems();
	}

	@Override public void onScroll2(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount)
	{
		super.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Pauses video and ads once the expanded row leaves the screen. When the list has more
		// rows than the adapter has items, the row is shifted by one. Example: playingPosition 4
		// with 21 rows for 20 items gives 5; with rows 6 to 10 visible, 5 is off screen, so
		// playback pauses.
		if (totalItemCount > 0 && visibleItemCount > 0 && this.playingPosition >= 0)
		{
			final int fixedPlaying;
			if (this.getCount() < totalItemCount)
				fixedPlaying = this.playingPosition + 1;
			else
				fixedPlaying = this.playingPosition;

			if (fixedPlaying < firstVisibleItem || fixedPlaying >= firstVisibleItem + visibleItemCount)
			{
				this.pauseVideo();
				AdManager.getInstance().pauseAd();
			}
		}
	}

	/**
	 * Returns a holder only when the expanded row is a player type and on screen, and the view's
	 * tag is a PlayerViewHolder. It returns null otherwise, for example after the row has scrolled
	 * away.
	 */
	private PlayerViewHolder findPlayingHolder()
	{
		if (this.playingPosition != -1 && this.getItemType(this.playingPosition) == ViewType.EPISODE_PLAYER)
		{
			final int position = this.getListPosition(this.playingPosition);
			final View item = this.getListView2().getChildAt(position);
			if (position >= 0 && item != null && item.getTag() instanceof PlayerViewHolder)
			{
				return (PlayerViewHolder) item.getTag();
			}
		}
		return null;
	}

	/**
	 * Pauses the playing episode video and stores its current position.
	 */
	public void pauseVideo()
	{
		// Acts only when the expanded row is a player. The time is stored only if the player is
		// prepared, and a player whose row is off screen but still playing is paused directly. The
		// state becomes PAUSE in either case.
		if (this.playingPosition != -1 && this.getItemType(this.playingPosition) == ViewType.EPISODE_PLAYER)
		{
			final PlayerViewHolder holder = this.findPlayingHolder();
			if (holder != null)
			{
				if (holder.playerView.isPrepared())
				{
					try
					{
						final StandardizedDataItem episode = this.getEpisodeItem(this.playingPosition,
								holder.episodeIndex);
						TemporalVideoData.getInstance().setVideoTime(this.getAssociatedListViewId(),
								episode.contentType, episode.id, holder.playerView.getCurrentTimePosition());
					}
					catch (final IndexOutOfBoundsException e)
					{
						Log.w(ShowsListAdapter.TAG,
								"Unable to store video time. Seems video data no longer available");
					}
				}
				holder.playerView.pause();
				AdManager.getInstance().pauseAd();
			}
			else if (this.playbackState.getState() == PlaybackAction.PLAY)
			{
				Log.w(ShowsListAdapter.TAG, "Pausing video directly. Seems video no longer visible in list");
				if (this.mediaPlayer != null)
				{
					this.mediaPlayer.pause();
				}
			}
			this.playbackState.setState(PlaybackAction.PAUSE);
		}
	}

	@Override public void stopContent()
	{
		// Stops whichever player exists: the visible row's widget, or else the shared player
		// directly. Then it clears playback and ads.
		final PlayerViewHolder holder = this.findPlayingHolder();
		if (holder != null)
		{
			holder.playerView.pause();
			holder.playerView.release();
		}
		else if (this.mediaPlayer != null)
		{
			Log.w(ShowsListAdapter.TAG, "Stopping video directly. Seems video no longer visible in list");
			this.mediaPlayer.pause();
			this.mediaPlayer.release();
		}
		this.playbackState.reset();
		AdManager.getInstance().stopAds();
		this.playbackState.setState(PlaybackAction.STOP);
		this.notifyDataSetChanged();
	}

	@Override public PlaybackAction getPlayState()
	{
		return this.playbackState.getState();
	}

	/**
	 * False whenever no player row is on screen.
	 */
	@Override public boolean isContentReady()
	{
		final PlayerViewHolder holder = this.findPlayingHolder();
		return holder != null && holder.playerView.isControllerAllowed();
	}

	@Override public void toggleFullScreen()
	{
		// Does nothing when the player row is not on screen.
		final PlayerViewHolder holder = this.findPlayingHolder();
		if (holder != null)
		{
			holder.playerView.fullScreenToggle();
		}
	}

	/**
	 * Parks the player, its source, the caption setting and the current time in TemporalVideoData
	 * under this list's id, then nulls the field. bindView then loads nothing, and resume takes
	 * the player back through swapMediaPlayer. A second call only logs.
	 */
	public void detachMediaPlayer(final WidgetVideoPlayerView playerView)
	{
		if (this.mediaPlayer != null)
		{
			Log.d(ShowsListAdapter.TAG, "detachMediaPlayer " + this.toString());
			TemporalVideoData.getInstance().setMediaPlayer(this.getAssociatedListViewId(), this.mediaPlayer);
			TemporalVideoData.getInstance().setViewVideoDescriptor(this.getAssociatedListViewId(),
					this.mediaPlayer.getSource());
			TemporalVideoData.getInstance().setCaptionEnabled(this.getAssociatedListViewId(),
					playerView.isCaptionsShown());

			final WidgetVideoPlayerView.PlaybackItem playerSource = this.mediaPlayer.getSource();
			if (playerSource != null)
			{
				TemporalVideoData.getInstance().setVideoTime(this.getAssociatedListViewId(),
						playerSource.getContentType(), playerSource.getItemId(), this.mediaPlayer.getCurrentPosition());
			}
			playerView.detachMediaPlayer();
			this.mediaPlayer = null;
		}
		else
		{
			Log.d(ShowsListAdapter.TAG, "detachMediaPlayer ignoring request. MediaPlayer already detached");
		}
	}

	/**
	 * Does nothing without an attached player. Otherwise the player is handed off before the
	 * activity starts, and the intent carries the episode and the list id that keys the parked
	 * state.
	 */
	public void openFullscreen(final StandardizedDataItem item, final WidgetVideoPlayerView playerView)
	{
		if (this.mediaPlayer != null)
		{
			this.detachMediaPlayer(playerView);
			AdManager.getInstance().detach();
			final Intent player = new Intent(this.getContext(), ActivityVideoPlayer.class);
			player.putExtra("data", item);
			player.putExtra("listId", this.getAssociatedListViewId());
			this.getContext().startActivity(player);
		}
	}

	private final View.OnClickListener fullScreenClickListener = new View.OnClickListener()
	{
		@Override public void onClick(final View v)
		{
			// Acts only when the player row is on screen, since the episode is looked up through
			// its holder.
			final PlayerViewHolder playerHolder = ShowsListAdapter.this.findPlayingHolder();
			if (playerHolder != null)
			{
				final StandardizedDataItem episode = ShowsListAdapter.this.getEpisodeItem(playerHolder.position,
						playerHolder.episodeIndex);
				if (episode != null)
				{
					ShowsListAdapter.this.openFullscreen(episode, playerHolder.playerView);
				}
			}
		}
	};

	/**
	 * The session may stay null; each analytics call checks for it.
	 */
	public void setLocalyticsSession(final LocalyticsSession session)
	{
		this.localyticsSession = session;
	}

	/**
	 * Registered in resume and unregistered in pause.
	 */
	private final BroadcastReceiver orientationReceiver = new OrientationReceiver(ShowsListAdapter.TAG, this);

	@Override
	public void onVideoInfo(final int id, final String smilUrl, final String videoUrl,
			final CallbackVideoInfo callback)
	{
		// Only one stream request is kept: the previous callback is removed and its task cancelled
		// before a new one starts.
		if (this.taskHandler != null)
		{
			this.taskHandler.removeCallbacks(this.videoInfoCallback);
			this.taskHandler.cancel(this.getContext(), 0, null);
		}

		this.videoInfoCallback = callback;

		// An id not in episodePositions starts no request, but the callback is still stored.
		final EpisodePosition position = this.episodePositions.get(id);
		if (position != null)
		{
			final StandardizedDataItem episode = this.getEpisodeItem(position.serialIndex, position.episodeIndex);
			this.taskHandler = ContentManagement.requestVideoStream(this.getContext(), episode.id, smilUrl,
					videoUrl, episode.contentType, this.getCallbacksManager(), callback);
		}
	}

	@Override
	public void onMediaInfo(final String videoUrl, final String captionUrl, final String captionMimeType)
	{
		// Stored on the current playback state; setIndices clears it when the episode changes.
		this.playbackState.setMediaInfo(videoUrl, captionUrl, captionMimeType);
	}

	@Override
	public void onContentFailed(final int id, final StandardizedDataItem.ContentType type, final String error)
	{
		// A failure counts only if it is for the episode selected in the expanded row; failures
		// for other ids, or when no row is expanded, are ignored.
		final int episodePos = this.findPlayingEpisode(this.playingPosition);
		if (episodePos != -1)
		{
			final StandardizedDataItem episode = this.getEpisodeItem(this.playingPosition, episodePos);
			if (episode.id == id)
			{
				this.releasePlayer(this.findPlayingHolder());
				this.notifyDataSetChanged();
			}
		}
	}
}
