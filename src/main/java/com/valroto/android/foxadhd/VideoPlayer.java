/*
 * Wraps one MediaPlayer at a time and tracks its life in PlayerState. load builds a fresh player
 * and prepares it asynchronously. onPrepared then marks it PREPARED, adds captions, applies any
 * seek asked for meanwhile and passes on to the caller's prepared listener. play, seekTo,
 * getDuration and getCurrentPosition act only once isReady holds, that is outside IDLE and
 * PREPARING. Completion rewinds to the start in PAUSE state, and an error releases the player
 * before the caller's error listener is asked.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnTimedTextListener;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

public class VideoPlayer implements OnCompletionListener, OnErrorListener, OnPreparedListener
{
	private static final String TAG = VideoPlayer.class.getName();
	private WidgetVideoPlayerView.PlaybackItem source;
	private String url;
	private String subtitleUrl;
	private String subtitleMimeType;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/**
	 * Millisecond seek target kept until onPrepared can apply it; -1 means none.
	 */
	private int pendingSeekPosition = -1;
	private PlayerState state = PlayerState.IDLE;
	private OnPreparedListener preparedListener;
	private OnErrorListener errorListener;
	private OnCompletionListener completionListener;
	private Context context;
	private boolean captionsLoaded;
	private OnTimedTextListener timedTextListener;

	public enum PlayerState
	{
		IDLE, PREPARING, PREPARED, PLAY, PAUSE, ERROR
	}

	public VideoPlayer(Context context, OnPreparedListener preparedListener, OnErrorListener errorListener,
			OnCompletionListener completionListener)
	{
		setContext(context);
		setListeners(preparedListener, errorListener, completionListener);
	}

	public void setListeners(OnPreparedListener preparedListener, OnErrorListener errorListener,
			OnCompletionListener completionListener)
	{
		this.preparedListener = preparedListener;
		this.errorListener = errorListener;
		this.completionListener = completionListener;
	}

	/**
	 * Reloads from the URL and subtitle settings of the last load, which release keeps, so a
	 * released player can be prepared again.
	 */
	public void prepare() throws IOException
	{
		if (url == null || url.length() <= 0) {
			throw new IOException("Invalid video url");
		}
		load(source, url, subtitleUrl, subtitleMimeType);
	}

	/**
	 * Any existing player is released first, so each call starts a fresh MediaPlayer in PREPARING
	 * state, with no seek of an earlier video waiting.
	 */
	public void load(WidgetVideoPlayerView.PlaybackItem source, String url, String subtitleUrl, String subtitleMimeType) throws IOException
	{
		Log.d(TAG, "loadVideo");
		if (mediaPlayer != null) {
			release();
		}

		this.source = new WidgetVideoPlayerView.PlaybackItem(source);
		this.url = url;
		this.subtitleUrl = subtitleUrl;
		this.subtitleMimeType = subtitleMimeType;
		captionsLoaded = false;
		pendingSeekPosition = -1;

		// Asks the music service by broadcast to pause before the new player is set up.
		pauseMusicService();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		if (timedTextListener != null) {
			mediaPlayer.setOnTimedTextListener(timedTextListener);
		}
		// If setDataSource throws, the IOException reaches the caller with state still IDLE, so
		// play and seekTo only log.
		mediaPlayer.setDataSource(url);
		mediaPlayer.setScreenOnWhilePlaying(true);
		// A surface that is missing or not yet valid is skipped here; setSurface attaches one
		// later.
		if (surface != null && surface.isValid()) {
			mediaPlayer.setSurface(surface);
		}

		mediaPlayer.prepareAsync();
		// PREPARING lasts until onPrepared or onError runs.
		state = PlayerState.PREPARING;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	private void loadCaptions(String captionsPath, String captionsMimeType)
	{
		Log.d(TAG, "loadCaptions");
		if (captionsPath != null) {
			try {
				// Captions are read only from a local file larger than 500 bytes with a SubRip
				// MIME type; anything else leaves hasCaptions false.
				if (new File(captionsPath).length() > 500) {
					if ("text/srt".equals(captionsMimeType) || "application/x-subrip".equals(captionsMimeType)) {
						mediaPlayer.addTimedTextSource(captionsPath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
						MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
						if (tracks.length > 0) {
							Log.d(TAG, "Caption tracks " + tracks.length);
							boolean timedTextSelected = false;
							// The first timed-text track wins, e.g. tracks of video, audio and
							// timed text select index 2. Without one, track 0 is selected, and
							// captionsLoaded is set either way.
							for (int i = 0; i < tracks.length && !timedTextSelected; ++i) {
								Log.v(TAG, String.format("Caption track %d type %d", i, tracks[i].getTrackType()));
								if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
									// Select the first timed-text track
									mediaPlayer.selectTrack(i);
									timedTextSelected = true;
								}
							}
							if (!timedTextSelected && tracks.length > 0) {
								// Default to enabling the first track
								mediaPlayer.selectTrack(0);
							}
							captionsLoaded = true;
						} else {
							Log.d(TAG, "No caption tracks");
						}
					}
				}
			}
			catch (IOException ex) {
				Log.e(TAG, "Error adding captions", ex);
			}
			catch (RuntimeException ex) {
				Log.e(TAG, "Error adding captions", ex);
			}
		}
	}

	public void setOnTimedTextListener(OnTimedTextListener listener)
	{
		// Kept so every later load attaches it to the new player too.
		this.timedTextListener = listener;
		if (this.mediaPlayer != null) {
			this.mediaPlayer.setOnTimedTextListener(listener);
		}
	}

	public void pause()
	{
		// Only a playing player is paused; in any other state the call does nothing.
		if(isPlaying()){
			mediaPlayer.pause();
			state = PlayerState.PAUSE;
		}
	}

	public void release()
	{
		if (mediaPlayer != null) {
			Log.d(TAG, "Releasing MediaPlayer");
			new Throwable().printStackTrace();
			// Clears the state, captions and source but keeps url and the subtitle settings for
			// prepare.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			state = PlayerState.IDLE;
			captionsLoaded = false;
			source = null;
		}
	}

	public String getUrl()
	{
		return url;
	}

	public void play()
	{
		// A missing player throws, while an unprepared one only logs; the start is not queued.
		if (mediaPlayer == null) {
			throw new RuntimeException("Cannot play; Video player not created");
		}
		if (isReady()) {
			mediaPlayer.start();
			state = PlayerState.PLAY;
		} else {
			Log.e(TAG, "cannot start; not prepared");
		}
	}

	public void seekTo(int msec)
	{
		// The target is always stored, so a seek asked for during preparation is applied by
		// onPrepared. When the player is ready it also seeks now and reattaches a valid surface.
		pendingSeekPosition = msec;
		if (isReady()) {
			mediaPlayer.seekTo(msec);
			if (surface != null && surface.isValid()) {
				mediaPlayer.setSurface(surface);
			}
		} else {
			Log.e(TAG, "deferred seekTo; not prepared");
		}
	}

	public int getDuration()
	{
		// Returns 0 until the player is ready.
		int duration = 0;
		if (isReady()) {
			duration = mediaPlayer.getDuration();
		} else {
			Log.e(TAG, "cannot getDuration; not prepared");
		}
		return duration;
	}

	public int getCurrentPosition()
	{
		int position = 0;
		if (isReady()) {
			position = mediaPlayer.getCurrentPosition();
		} else {
			Log.d(TAG, "cannot getCurrentTimePosition; not prepared");
		}
		return position;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.PLAY;
	}

	@Override
    public void onPrepared(MediaPlayer mp)
    {
	    // PREPARED is set first so the caller's listener, called at the end, can start playback at
	    // once.
	    state = PlayerState.PREPARED;
	    loadCaptions(subtitleUrl, subtitleMimeType);
	    if (pendingSeekPosition != -1) {
			mp.seekTo(pendingSeekPosition);
			pendingSeekPosition = -1;
		}
	    if (preparedListener != null) {
	    	preparedListener.onPrepared(mp);
	    }
	}

	public void setSurface(Surface surface)
	{
		this.surface = surface;
		if(mediaPlayer != null){
			mediaPlayer.setSurface(this.surface);
		}
	}

	public boolean isReady()
	{
		return state != PlayerState.IDLE && state != PlayerState.PREPARING;
	}

	public boolean isPreparing()
	{
		return state == PlayerState.PREPARING;
	}

	@Override
    public void onCompletion(MediaPlayer mp)
    {
	    // Setting PAUSE keeps the player ready, so seekTo(0) rewinds now and the next play starts
	    // from the beginning.
	    state = PlayerState.PAUSE;
        seekTo(0);
		if (completionListener != null) {
			completionListener.onCompletion(mp);
		}
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		StringBuilder errorMsg = new StringBuilder();

		switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				errorMsg.append("Server died: ");
				break;

			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				errorMsg.append("Unknown error: ");
				break;

			default:
				errorMsg.append("Unknown error (").append(what).append("): ");
		}

		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				errorMsg.append("Malformed");
				break;

			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				errorMsg.append("Unsupported");
				break;

			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				errorMsg.append("Timeout");
				break;

			case MediaPlayer.MEDIA_ERROR_IO:
				errorMsg.append("IO Error");
				break;

			default:
				errorMsg.append("Error code: ").append(extra);
		}

		Log.w(TAG, errorMsg.toString());
		Log.d(TAG, String.format("OnError %s %s %s", url, subtitleUrl, subtitleMimeType));

		// The player is released before the caller's listener runs, so the listener finds state
		// IDLE and no player.
		release();

		// Returning true tells MediaPlayer the error is handled, so it doesn't also call
		// onCompletion; with no listener, true is returned.
		return (errorListener == null || errorListener.onError(mp, what, extra));
	}

	private void pauseMusicService()
	{
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		context.sendBroadcast(i);
	}

	public boolean isSurfaceCurrent(Surface surface)
	{
		// Compares by identity; null never counts as current.
		return surface != null && this.surface == surface;
	}

	public boolean hasCaptions()
	{
		return captionsLoaded;
	}

	public WidgetVideoPlayerView.PlaybackItem getSource()
	{
		return source;
	}
}
