/*
 * Extends a library video controller with a cycling volume button for the music stream and
 * supplies the layout, drawable and view ids the base controller builds from. Each click moves the
 * volume one of five levels (0 to 4), rising until the top and then falling until the bottom, and
 * swaps in the matching icon. A content observer on the music-stream volume setting refreshes the
 * icon when the volume changes elsewhere. volumeButton exists only after makeControllerView has
 * run, so refreshVolumeIcon and setVolumeControlVisibility depend on that call.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.talletec.android.tsllib.VideoControllerView;

public class WidgetVideoControllerCustomView extends VideoControllerView {
    private static final String logTag = WidgetVideoControllerCustomView.class.getName();

    /**
     * Indexed by the quantized level 0 to 4 from getQuantizedVolume or the click handler.
     */
    private static final int[] volumeIcons = {
            R.drawable.volume_control_0,
            R.drawable.volume_control_25,
            R.drawable.volume_control_50,
            R.drawable.volume_control_75,
            R.drawable.volume_control_100
    };

    private ImageButton volumeButton;
    private AudioManager audioManager;
    /**
     * Direction of the bounce, kept across clicks. It starts false, so a first click from a middle
     * level lowers the volume.
     */
    private boolean volumeRising = false;
    private VolumeSettingsObserver settingsObserver;

    public WidgetVideoControllerCustomView(Context context) {
        super(context);
    }

    @Override
    protected View makeControllerView() {
        View v = super.makeControllerView();

        volumeButton = (ImageButton) v.findViewById(R.id.volume);

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioManager am = getAudioManager();

                if (am != null) {
                    // find current volume in the range 0 - 4 inclusive
                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // With a max of 15 the step is round(3.75) = 4. Level 4 then asks for 16,
                    // which the clamp below cuts to 15.
                    int increment = Math.round(((float) max) / 4);
                    int quant = getQuantizedVolume();

                    // Reversing at the ends keeps quant within 0..4 after the step: 4 always goes
                    // to 3 and 0 always goes to 1, so the icon index stays valid.
                    if (quant == 4 && volumeRising) volumeRising = false;
                    else if (quant == 0 && !volumeRising) volumeRising = true;

                    if (volumeRising) ++quant;
                    else --quant;

                    int newVolume = Math.max(Math.min(quant * increment, max), 0);

                    // FLAG_SHOW_UI also shows the system volume panel alongside the icon change.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
                    volumeButton.setImageResource(volumeIcons[quant]);
                    restartHideTimer();
                } else {
                    Log.d(logTag, "Failed to get audio manager");
                }

            }

        });

        return v;
    }

    /**
     * Needs makeControllerView to have run, since volumeButton is only assigned there.
     */
    public void refreshVolumeIcon() {
        if (getAudioManager() != null) {
            volumeButton.setImageResource(volumeIcons[getQuantizedVolume()]);
        }
    }

    public void setVolumeControlVisibility(boolean visible) {
        if (volumeButton == null) {
            throw new IllegalStateException("Video control has not been created yet");
        }

        volumeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 3 when no audio manager is available. Otherwise ceil rounds up, so any nonzero
     * volume shows at least level 1. With max 15 the step is 4, and volume 5 gives ceil(1.25) = 2.
     */
    private int getQuantizedVolume() {
        int quant = 3;
        AudioManager am = getAudioManager();
        if (am != null) {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int increment = Math.round(((float) max) / 4);
            quant = (int) Math.ceil(((float) am.getStreamVolume(AudioManager.STREAM_MUSIC)) / increment);
            quant = Math.max(Math.min(quant, 4), 0);
        }
        return quant;
    }


    private class VolumeSettingsObserver extends ContentObserver {
        public VolumeSettingsObserver(Handler h) {
            super(h);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v(logTag, "Settings change detected");

            // The observer only redraws the icon; it never changes the volume or the bounce
            // direction.
            refreshVolumeIcon();

        }
    }


    public void registerVolumeObserver() {

        // One observer instance is reused so unregisterVolumeObserver removes the same object. The
        // new Handler binds to the calling thread's Looper, and onChange runs on that thread.
        if (settingsObserver == null) {
            settingsObserver = new WidgetVideoControllerCustomView.VolumeSettingsObserver(new Handler());
        }
        getContext()
                .getApplicationContext()
                .getContentResolver()
                .registerContentObserver(Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]), false,
                        settingsObserver);

    }

    public void unregisterVolumeObserver() {

        getContext()
                .getApplicationContext()
                .getContentResolver()
                .unregisterContentObserver(settingsObserver);
    }

    @Override
    protected ResourceDefaults getResourceDefaults() {
        // layout, drawables and view ids used by this controller
        ResourceDefaults def = super.getResourceDefaults();
        def.layoutId = R.layout.video_player_controls;
        def.playDrawableId = R.drawable.play_btn;
        def.pauseDrawableId = R.drawable.pause_btn;
        def.fullscreenDrawableId = R.drawable.fullscreen_btn;
        def.minimizeDrawableId = R.drawable.minimize_btn;

        def.playPauseViewId = R.id.play_pause;
        def.zoomRestoreViewId = R.id.zoom_restore;
        def.seekbarViewId = R.id.seekbar;
        def.timeTotalViewId = R.id.time_total;
        def.timeCurrentViewId = R.id.time_current;

        return def;
    }

    /**
     * Fetched lazily and cached; callers still check for null because getSystemService may return
     * it.
     */
    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }
}
