package com.talletec.android.tsllib;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls (play/pause, full screen, seek bar and times) for a MediaPlayerControl, laid
 * over the bottom of an anchor view.
 *
 * setAnchorView builds the controls and puts them in the anchor at once, with no hide timer, and
 * shows the player's position once the caller is done; show re-adds them after hide and sets the
 * timer, hide takes them out.
 */
public class VideoControllerView extends FrameLayout {
    private static final int DEFAULT_TIMEOUT_MS = 3000;
    /**
     * The seek bar always runs from 0 to 1000, whatever the duration. Positions are scaled to that
     * range.
     */
    private static final int SEEKBAR_MAX = 1000;

    /**
     * The player the controls drive. Times are in milliseconds.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentTimePosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean isFullScreen();

        void toggleFullScreen();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();
    }

    /**
     * The layout, drawables and view ids the controls are built from. Subclasses change the fields
     * in getResourceDefaults.
     */
    public static class ResourceDefaults {
        public int layoutId = LibraryResources.LayoutIds.media_controller;
        public int playDrawableId = LibraryResources.DrawableIds.play_btn;
        public int pauseDrawableId = LibraryResources.DrawableIds.pause_btn;
        public int fullscreenDrawableId = LibraryResources.DrawableIds.full_screen;
        public int minimizeDrawableId = LibraryResources.DrawableIds.return_from_full_screen;
        public int playPauseViewId = LibraryResources.ViewIds.pause;
        public int zoomRestoreViewId = LibraryResources.ViewIds.fullscreen;
        public int seekbarViewId = LibraryResources.ViewIds.mediacontroller_progress;
        public int timeTotalViewId = LibraryResources.ViewIds.time;
        public int timeCurrentViewId = LibraryResources.ViewIds.time_current;
    }

    private final Handler handler = new Handler();
    private ViewGroup anchor;
    private MediaPlayerControl player;
    private ResourceDefaults defaults;
    private ImageView playPauseButton;
    private ImageView zoomRestoreButton;
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView timeCurrent;
    private boolean showing = false;
    private boolean dragging = false;
    private int hideTimeoutMs = 0;

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setAnchorView(ViewGroup view) {
        anchor = view;
        removeAllViews();
        addView(makeControllerView());
        anchor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        showing = true;
        // This is posted, not called. The first update then runs after the caller's
        // setMediaPlayer, since player is still unset here.
        handler.post(progressUpdater);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
        updateFullScreen();
        updateProgress();
    }

    protected ResourceDefaults getResourceDefaults() {
        return new ResourceDefaults();
    }

    /**
     * Inflates the layout of getResourceDefaults and wires its views; returns the layout's root.
     */
    protected View makeControllerView() {
        defaults = getResourceDefaults();
        // Passing this as parent gives the root its layout params. makeControllerView's caller
        // adds the root.
        View root = LayoutInflater.from(getContext()).inflate(defaults.layoutId, this, false);

        playPauseButton = (ImageView) root.findViewById(defaults.playPauseViewId);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                updatePausePlay();
                restartHideTimer();
            }
        });

        zoomRestoreButton = (ImageView) root.findViewById(defaults.zoomRestoreViewId);
        zoomRestoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.toggleFullScreen();
                updateFullScreen();
                restartHideTimer();
            }
        });

        seekBar = (SeekBar) root.findViewById(defaults.seekbarViewId);
        seekBar.setMax(SEEKBAR_MAX);
        seekBar.setOnSeekBarChangeListener(seekListener);
        timeTotal = (TextView) root.findViewById(defaults.timeTotalViewId);
        timeCurrent = (TextView) root.findViewById(defaults.timeCurrentViewId);
        return root;
    }

    /**
     * Shows the controls for the default 3 seconds.
     */
    public void show() {
        show(DEFAULT_TIMEOUT_MS);
    }

    /**
     * Shows the controls, hiding them after timeoutMs; 0 keeps them up until hide.
     */
    public void show(int timeoutMs) {
        // The controls are re-added only after hide. Adding a view that already has a parent
        // throws.
        if (!showing && anchor != null) {
            anchor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            showing = true;
        }
        updatePausePlay();
        updateFullScreen();
        hideTimeoutMs = timeoutMs;
        restartHideTimer();
        // The pending update is removed before posting, so only one refresh chain ever runs.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public void hide() {
        if (showing) {
            anchor.removeView(this);
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacks(hideRunnable);
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Starts the timeout of the last show again, after an interaction; a show that stays up stays.
     */
    protected void restartHideTimer() {
        handler.removeCallbacks(hideRunnable);
        // A timeout of 0 means the controls never hide on their own.
        if (hideTimeoutMs != 0) {
            handler.postDelayed(hideRunnable, hideTimeoutMs);
        }
    }

    /**
     * Stops the progress updates, e.g. while the activity is paused.
     */
    public void pause() {
        handler.removeCallbacks(progressUpdater);
    }

    public void resume() {
        if (showing) {
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }
    }

    /**
     * Moves the shown position to ms. The player is asked to seek only once it reports a
     * duration, so this may run before the player has content.
     */
    public void seekTo(int ms) {
        int duration = player.getDuration();
        if (duration > 0) {
            player.seekTo(ms);
        }
        showPosition(ms, duration);
    }

    private void updatePausePlay() {
        playPauseButton.setImageResource(player.isPlaying() ? defaults.pauseDrawableId : defaults.playDrawableId);
    }

    private void updateFullScreen() {
        zoomRestoreButton.setImageResource(player.isFullScreen() ? defaults.minimizeDrawableId : defaults.fullscreenDrawableId);
    }

    private int updateProgress() {
        if (dragging) {
            // During a drag the bar is left alone, so the thumb isn't pulled back under the
            // finger.
            return 0;
        }
        int position = player.getCurrentTimePosition();
        showPosition(position, player.getDuration());
        // The buffer percentage is scaled to the bar. 45% becomes 450.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * SEEKBAR_MAX / 100);
        seekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
        playPauseButton.setEnabled(player.canPause());
        return position;
    }

    private void showPosition(int position, int duration) {
        // A duration of 0 or less, as before content is loaded, leaves the bar where it is.
        if (duration > 0) {
            // This uses long because 1000 times any position past about 36 minutes would overflow
            // int. 30000 ms of 120000 gives 250.
            seekBar.setProgress((int) ((long) SEEKBAR_MAX * position / duration));
        }
        timeTotal.setText(stringForTime(duration));
        timeCurrent.setText(stringForTime(position));
    }

    private static String stringForTime(int timeMs) {
        // 3725000 ms shows as 1:02:05, and 65000 ms as 01:05.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Refreshes the shown position, once a second (on the second) while the player plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = updateProgress();
            // The chain ends when paused, hidden or dragged. show, resume and the end of a drag
            // start it again.
            if (!dragging && showing && player.isPlaying()) {
                // The next refresh is timed for the next whole second. At 12340 ms it runs in 660
                // ms.
                handler.postDelayed(progressUpdater, 1000 - (position % 1000));
            }
        }
    };

    /**
     * While the bar is dragged only the shown time follows it; the player seeks once, on release.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            // Neither the updater nor the hide timer may run mid-drag. One would move the thumb,
            // and the other would take the bar away.
            handler.removeCallbacks(progressUpdater);
            handler.removeCallbacks(hideRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                timeCurrent.setText(stringForTime(seekPosition(progress)));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            player.seekTo(seekPosition(bar.getProgress()));
            updateProgress();
            updatePausePlay();
            restartHideTimer();
            // This restarts the refresh chain that onStartTrackingTouch stopped.
            handler.post(progressUpdater);
        }
    };

    private int seekPosition(int progress) {
        // This uses long because a ten-minute duration times 1000 overflows int. Progress 250 of
        // 120000 ms gives 30000 ms.
        return (int) ((long) player.getDuration() * progress / SEEKBAR_MAX);
    }
}
