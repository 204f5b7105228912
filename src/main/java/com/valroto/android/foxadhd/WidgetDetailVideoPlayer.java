/*
 * Hosts a video player view inside the shared detail wrapper and keeps the caller's full-screen,
 * error and completion listeners so that each player it creates receives them. setContent builds a
 * new player for every item and replaces the previous one in the content frame. setListeners may
 * be called before or after setContent: it both stores the listeners and applies them to any
 * current player. listPosition is only stored for the caller.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

public class WidgetDetailVideoPlayer extends WidgetDetailWrapper {
    private WidgetVideoPlayerView playerView;

    private OnClickListener fullScreenListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnCompletionListener completionListener;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int listPosition;


    public WidgetDetailVideoPlayer(Context context) {
        super(context);
    }

    public WidgetDetailVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetDetailVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the listeners to be added to the player once it is created
     */
    public void setListeners(OnClickListener fullScreenListener, MediaPlayer.OnErrorListener errorListener, MediaPlayer.OnCompletionListener completionListener) {
        this.fullScreenListener = fullScreenListener;
        this.errorListener = errorListener;
        this.completionListener = completionListener;

        if (playerView != null) {
            // The player already exists.  Need to re-apply our listeners
            playerView.setOnFullScreenClickListener(this.fullScreenListener);
            playerView.setOnVideoErrorListener(this.errorListener);
            playerView.setOnCompletionListener(this.completionListener);
        }
    }

    /**
     * Create a new player for the item and show it as content
     */
    @Override
    public void setContent(StandardizedDataItem item) {
        super.setContent(item);

        // A fresh player is created for each item; setContentView removes the old one from the
        // frame, and this class no longer references it.
        playerView = new WidgetVideoPlayerView(getContext());
        playerView.setOnFullScreenClickListener(this.fullScreenListener);
        playerView.setOnVideoErrorListener(this.errorListener);
        playerView.setOnCompletionListener(this.completionListener);
        setContentView(playerView);
    }

    public int getCurrentPosition() {
        // Returns 0 until setContent has created a player.
        return playerView != null ? playerView.getCurrentTimePosition() : 0;
    }

    public WidgetVideoPlayerView getPlayerWidget() {
        return playerView;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

}
