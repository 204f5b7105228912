package com.valroto.android.foxadhd.data;

import android.util.Log;
import android.util.SparseIntArray;

import com.valroto.android.foxadhd.VideoPlayer;
import com.valroto.android.foxadhd.WidgetVideoPlayerView;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.util.EnumMap;

/**
 * Process-wide store of playback state per list (resume times, retained player, captions) and of
 * the fullscreen hand-off flags.
 */
public class TemporalVideoData {

    /**
     * Lazily created singleton; getInstance() has no locking, so use it from one thread.
     */
    private static TemporalVideoData INSTANCE = null;

    private static final String TAG = TemporalVideoData.class.getName();

    private final FullscreenFlags mFullscreenFlags = new FullscreenFlags();
    private EnumMap<AssociatedListViewId, ListVideoData> mListVideoData = new EnumMap<AssociatedListViewId, ListVideoData>(AssociatedListViewId.class);

    /**
     * NO_ASSOCIATED_LIST_ID only marks "no list" in the fullscreen flags. It has no ListVideoData,
     * so the per-list methods reject it.
     */
    public enum AssociatedListViewId {
        NO_ASSOCIATED_LIST_ID,
        SHOWS_LIST_ID,
        SHORTS_LIST_ID,
        SAVED_LIST_ID,
        LIKED_LIST_ID
    }

    /**
     * Resume times are keyed by video id and kept in seconds, separately for episodes and shorts.
     */
    private class ListVideoData {
        private final SparseIntArray episodeTimes = new SparseIntArray();
        private final SparseIntArray shortsTimes = new SparseIntArray();
        private VideoPlayer mediaPlayer;
        private boolean captionEnabled;
        private WidgetVideoPlayerView.PlaybackItem viewVideoDescriptor;
    }

    /**
     * Only one fullscreen session is tracked at a time. associatedList records which list the
     * flags belong to.
     */
    private static class FullscreenFlags {
        boolean loginRequested;
        boolean stillPlaying;
        boolean videoComplete;
        AssociatedListViewId associatedList = AssociatedListViewId.NO_ASSOCIATED_LIST_ID;
    }

    private TemporalVideoData() {

        // Every real list gets its entry once, so the later get(id) calls never return null for
        // these ids.
        for (final AssociatedListViewId id : AssociatedListViewId.values()) {
            if (id != AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
                mListVideoData.put(id, new ListVideoData());
            }
        }
    }

    public static TemporalVideoData getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TemporalVideoData();
        }
        return INSTANCE;
    }

    /**
     * Clears the times and caption state of every list and releases the retained players.
     * Fullscreen flags and view descriptors are left alone.
     */
    public void clearAllVideoState() {

        for (final AssociatedListViewId id : AssociatedListViewId.values()) {
            if (id != AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
                clearEpisodeVideoState(id);
                clearShortsVideoState(id);

                // release the media player if one is allocated
                if (mListVideoData.get(id).mediaPlayer != null) {
                    // The player is released before its reference is dropped, so its resources are
                    // not left held.
                    mListVideoData.get(id).mediaPlayer.release();
                    mListVideoData.get(id).mediaPlayer = null;
                }
            }
        }
    }

    private void clearShortsVideoState(final AssociatedListViewId id) {
        mListVideoData.get(id).shortsTimes.clear();
        mListVideoData.get(id).captionEnabled = false;
    }

    public void clearEpisodeVideoState(final AssociatedListViewId id) {
        mListVideoData.get(id).episodeTimes.clear();
        // Clearing either the episode or the shorts times also resets the caption flag of the
        // list.
        mListVideoData.get(id).captionEnabled = false;
    }

    public void setVideoTime(final AssociatedListViewId id, final StandardizedDataItem.ContentType type, final int videoId, final int timeS) {
        Log.d(TAG, String.format("Recording video time %s %d %d", type.value, videoId, timeS));
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }

        // Only episode and shorts videos have resume times. Other content types throw.
        switch (type) {
            case EPISODE_VIDEO:
                mListVideoData.get(id).episodeTimes.put(videoId, timeS);
                break;
            case SHORTS_VIDEO:
                mListVideoData.get(id).shortsTimes.put(videoId, timeS);
                break;
            default:
                throw new IllegalArgumentException("Unsupported type supplied");
        }
    }

    public int getVideoTime(final AssociatedListViewId id, final StandardizedDataItem.ContentType type, final int videoId) {
        int timeS;
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        switch (type) {
            case EPISODE_VIDEO:
                // A video with no recorded time returns 0, the SparseIntArray default, which means
                // starting from the beginning.
                timeS = mListVideoData.get(id).episodeTimes.get(videoId);
                break;
            case SHORTS_VIDEO:
                timeS = mListVideoData.get(id).shortsTimes.get(videoId);
                break;
            default:
                throw new IllegalArgumentException("Unsupported type requested");
        }
        return timeS;
    }

    public boolean isFullscreenVideoComplete(AssociatedListViewId id) {
        // The flag counts only for the list that set it, so another list never sees a stale value.
        return mFullscreenFlags.associatedList == id && mFullscreenFlags.videoComplete;
    }

    public void setFullscreenVideoComplete(AssociatedListViewId id, boolean isComplete) {
        // Setting either flag moves associatedList to this list, so a flag set earlier for another
        // list then reads false.
        if (mFullscreenFlags.associatedList != id) {
            mFullscreenFlags.stillPlaying = false;
        }
        mFullscreenFlags.associatedList = id;
        mFullscreenFlags.videoComplete = isComplete;
    }

    public boolean isFullscreenLoginRequested() {
        return mFullscreenFlags.loginRequested;
    }

    /**
     * The login request is not tied to a list.
     */
    public void setFullscreenVideoLoginRequested(boolean isLoginRequested) {
        mFullscreenFlags.loginRequested = isLoginRequested;
    }

    /**
     * Determine whether the inline video is still playing when in fullscreen.
     *
     * @return whether the inline video is still playing
     */
    public boolean isFullscreenStillPlaying(AssociatedListViewId id) {
        return mFullscreenFlags.associatedList == id && mFullscreenFlags.stillPlaying;
    }

    /**
     * Control the "still playing" flag that tells whether the inline video
     * is still playing.
     *
     * @param isStillPlaying whether the inline video is playing
     */
    public void setFullscreenStillPlaying(AssociatedListViewId id, boolean isStillPlaying) {
        if (mFullscreenFlags.associatedList != id) {
            mFullscreenFlags.videoComplete = false;
        }
        mFullscreenFlags.associatedList = id;
        mFullscreenFlags.stillPlaying = isStillPlaying;
    }

    /**
     * Resets every flag and detaches them from any list.
     */
    public void clearFullscreenFlags() {
        mFullscreenFlags.loginRequested = false;
        mFullscreenFlags.videoComplete = false;
        mFullscreenFlags.stillPlaying = false;
        mFullscreenFlags.associatedList = AssociatedListViewId.NO_ASSOCIATED_LIST_ID;
    }

    /**
     * Retrieve the player retained for a given list.
     *
     * @param id - associated list ID, used to organize parameter storage
     * @return the player retained for this list ID
     */
    public VideoPlayer getMediaPlayer(AssociatedListViewId id) {
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        return mListVideoData.get(id).mediaPlayer;
    }

    /**
     * Retain the player for a given list.
     *
     * @param id - associated list ID, used to organize parameter storage
     * @param player - the target player
     */
    public void setMediaPlayer(AssociatedListViewId id, VideoPlayer player) {
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        mListVideoData.get(id).mediaPlayer = player;
    }

    /**
     * Retain closed caption enable state for a given context.
     *
     * @param id - associated list ID, used to organize parameter storage
     * @param isCaptionEnabled - closed caption display state for dedicated player for
     * given list context
     */
    public void setCaptionEnabled(AssociatedListViewId id, boolean isCaptionEnabled) {
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        mListVideoData.get(id).captionEnabled = isCaptionEnabled;
    }

    /**
     * Retrieve closed caption enable state for a given context;
     * associated with active player for dedicated player for
     * given list context.
     *
     * @param id - associated list ID, used to organize parameter storage
     * @return whether caption display is enabled
     */
    public boolean isCaptionEnabled(AssociatedListViewId id) {
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        return mListVideoData.get(id).captionEnabled;
    }

    public void setViewVideoDescriptor(AssociatedListViewId id, WidgetVideoPlayerView.PlaybackItem descriptor) {
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        mListVideoData.get(id).viewVideoDescriptor = descriptor;
    }

    public WidgetVideoPlayerView.PlaybackItem getViewVideoDescriptor(AssociatedListViewId id) {
        if (id == AssociatedListViewId.NO_ASSOCIATED_LIST_ID) {
            throw new IllegalArgumentException("Invalid associated list");
        }
        return mListVideoData.get(id).viewVideoDescriptor;
    }
}
