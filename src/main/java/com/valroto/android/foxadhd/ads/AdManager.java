/*
 * Keeps one process-wide ad controller that builds an ad context for each video and plays its
 * preroll slots one by one. After the request callback it hands control to the video player and
 * polls its position every 500 ms, starting each midroll slot whose cue time has passed.
 * initialize must run once, then attachToActivity, before prepareAd: prepareAd throws without an
 * activity, and the handler only exists after attaching. The fields currentSlot, playing,
 * midrollSlots and prerollSlots record where the sequence stands, and stopAds resets them all;
 * callbacks check adParameters for null because they can fire after that reset.
 */
package com.valroto.android.foxadhd.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.valroto.android.foxadhd.WidgetVideoPlayerView;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.freewheel.a.b.c;
import tv.freewheel.a.b.d;
import tv.freewheel.a.b.g;
import tv.freewheel.a.b.h;
import tv.freewheel.a.b.i;
import tv.freewheel.a.f;

public class AdManager {
    private static final String TAG = AdManager.class.getName();
    /**
     * Set only by initialize; getInstance throws while it is still null.
     */
    private static AdManager instance;

    /**
     * Runs while the player is playing. Once the position reaches the first cue in the sorted
     * midrollSlots it starts that slot; otherwise it reposts itself 500 ms later. Example: cue
     * 30000 ms at position 29800 reposts, and at 30300 it calls playNextMidroll. When the player
     * is not playing or the list is empty, nothing is reposted. Polling then stays off until
     * onVideoStarted, onVideoResumed, setVideoPlayer or evalNextMidroll posts it again.
     */
    private final Runnable midrollChecker = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Checking for midroll " + videoPlayer.toString());
            if (videoPlayer.isPlaying()) {
                int time = videoPlayer.getCurrentTimePosition();
                if (!midrollSlots.isEmpty()) {
                    if (time >= midrollSlots.get(0).time) {
                        AdManager.this.playNextMidroll();
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }
        }
    };

    private Activity activity;
    private c adManager = null;
    private tv.freewheel.a.b.a adContext = null;
    private d adParameters = null;
    private Handler handler;

    // All slots in this collection are scheduled
    private final List<ScheduledSlot> midrollSlots = new ArrayList<ScheduledSlot>();
    /**
     * Slot now playing or paused; null means main content owns the screen, and prepareAd uses this
     * to choose between resuming the ad and resuming the video.
     */
    private i currentSlot;
    /**
     * -1 means no video and is restored by stopAds; prepareAd compares this with the incoming id
     * to reuse or rebuild the ad context.
     */
    private long currentVideoId = -1;

    /**
     * Consumed from the front by playNextPreroll; stays null until the first successful request.
     */
    private List<i> prerollSlots;
    /**
     * Returned by isPlaying. Set true when a slot starts and by playingListener; set false by
     * stoppedListener, slot completion, pauseAd and every reset.
     */
    private boolean playing = false;
    private WidgetVideoPlayerView videoPlayer;
    private h playingListener = new h() {
        @Override
        public void a(g event) {
            Log.d(TAG, "evSetPlaying " + event.a());
            playing = true;
        }
    };
    private h stoppedListener = new h() {
        @Override
        public void a(g event) {
            Log.d(TAG, "evSetStopped " + event.a());
            playing = false;
        }
    };

    /**
     * Built from the application context rather than the given one, so this object, held in a
     * static field, does not keep an activity alive.
     */
    public AdManager(Context context) {
        Log.d(TAG, "Loading AdManager");
        adManager = f.a(context.getApplicationContext());
        adManager.a("http://1c6e2.v.fwmrm.net/ad/p/1");
        adManager.a(116450);
    }

    /**
     * A second call throws instead of replacing the existing instance.
     */
    public static AdManager initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Object has already been initialized");
        }
        instance = new AdManager(context);
        return instance;
    }

    public static AdManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "Must call initInstance before first use");
        }
        return instance;
    }

    public void attachToActivity(Activity activity) {
        Log.d(TAG, "attach ads to activity");
        this.activity = activity;
        // Created only here. prepareAd, the onVideo* methods and setVideoPlayer use handler
        // without a null check, so they need this call first.
        handler = new Handler(activity.getMainLooper());
        // An ad context built before this attach is passed the new activity, so an existing
        // context follows the currently attached activity.
        if (adContext != null) {
            adContext.a(activity);
        }
    }

    /**
     * Stops midroll polling and passes the same two state values that onActivityPause and
     * onActivityStop send. The context, slots and currentVideoId are kept, so a later prepareAd
     * for the same video takes the resume branch.
     */
    public void detach() {
        Log.d(TAG, "detach");
        if (handler != null) {
            handler.removeCallbacks(midrollChecker);
        }
        if (adContext != null) {
            adContext.c(adParameters.n());
            adContext.c(adParameters.p());
        }
    }

    /**
     * Builds a new ad context when none exists or it belongs to another video. Otherwise it
     * reattaches the player and resumes the ad if a slot is active, or main content if not.
     */
    public void prepareAd(WidgetVideoPlayerView videoPlayer, StandardizedDataItem.ContentType contentType,
            long videoId, int durationSeconds, String seriesName) {
        Log.d(TAG, "prepareAd");
        if (activity == null) {
            throw new IllegalStateException("Must attach activity before use");
        }
        this.videoPlayer = videoPlayer;
        // No ad context yet, or the current one belongs to another video
        if (adContext == null || currentVideoId != videoId) {
            // There is an ad context for a video that is not being played
            if (adContext != null) {
                Log.d(TAG,
                        "prepareAd - dispose - current ID: "
                                + currentVideoId + ", loading ID: "
                                + videoId);
                // Ends the old video's slot and clears its lists and state before the replacement
                // context is created.
                stopAds();
            }
            adContext = adManager.a();
            adParameters = adContext.a();
            adContext.a("116450:ADHD_Android_Live", null, null, null);
            // The site section comes from getSiteSectionId; a fresh random id is generated here
            // and another one in the next call.
            adContext.a(getSiteSectionId(contentType, seriesName), generateRandomId(), 0, adParameters.c(), 0);
            adContext.a(String.valueOf(videoId), durationSeconds, null, adParameters.e(),
                    generateRandomId(), 0, adParameters.c(), 0, adParameters.d());

            // Recorded before the request answers, so a repeat call for the same video takes the
            // resume branch even while the request is pending.
            currentVideoId = videoId;
            adContext.a(activity);
            adContext.a(videoPlayer);
            // Drops any check still queued for the previous video before the new slots are loaded.
            handler.removeCallbacks(midrollChecker);
            adContext.a(adParameters.s(), new h() {
                @Override
                public void a(g event) {
                    // This can fire after a dispose. Check to make
                    // sure that we're still valid.
                    if (adParameters != null) {
                        String requestParam = event.a();
                        String successParam = event.b().get(
                                adParameters.ax())
                                .toString();
                        // Success needs the event name to match and the success value to parse as
                        // true. Boolean.valueOf accepts only "true", ignoring case, so "1" or
                        // "yes" count as failure and start main content, and the video is not held
                        // back by a failed request.
                        if (adParameters.s().equals(requestParam) && Boolean.valueOf(successParam)) {
                            Log.d(TAG, "Request completed successfully");
                            playPrerollSlots();
                        } else {
                            Log.d(TAG,
                                    "Request failed. Playing main content.");
                            startMainContent();
                        }
                    }
                }
            });

            adContext.a(3.0);
        } else {
            // Video is already loaded
            // Attach video player to ad context ...
            adContext.a(videoPlayer);
            // Ad has been activated
            if (currentSlot != null) {
                // Main content stays paused underneath while the current slot resumes.
                Log.d(TAG, "prepareAd - resume ad for same video");

                // Pause video
                pauseMainContent();

                // Resume playing ad
                currentSlot.k();
            } else {
                Log.d(TAG, "prepareAd - resume same video");
                // No active ad for the same video; resume main content.
                startMainContent();
            }
        }
    }

    /**
     * Shorts map to a fixed section, and episodes put seriesName into the pattern: series "abc"
     * gives "fox_adhd_abc_droid_fullepisodes". Episodes without a series, and every other content
     * type, fall back to the test section.
     */
    private String getSiteSectionId(StandardizedDataItem.ContentType contentType, String seriesName) {
        switch (contentType) {
            case SHORTS_VIDEO:
                return "fox_adhd_videos_droid_episodes";
            case EPISODE_VIDEO:
                if (seriesName != null) {
                    return String.format("fox_adhd_%s_droid_fullepisodes", seriesName);
                } else {
                    return "fox_adhd_test";
                }
            default:
                return "fox_adhd_test";
        }
    }

    /**
     * Math.random() is below 1, so the product stays below Integer.MAX_VALUE and floor yields a
     * non-negative int no greater than MAX_VALUE - 1.
     */
    private int generateRandomId() {
        return (int) Math.floor(Math.random() * Integer.MAX_VALUE);
    }

    /**
     * Does nothing while main content is showing; playing turns false here without waiting for a
     * stopped event.
     */
    public void pauseAd() {
        if (currentSlot != null) {
            currentSlot.j();
            playing = false;
        }
    }

    /**
     * Full reset: it ends the current slot, stops polling, empties both lists and drops the
     * context. currentVideoId goes back to -1, so the next prepareAd builds a new context even for
     * the same id.
     */
    public void stopAds() {
        Log.d(TAG, "stopAds");
        if (currentSlot != null) {
            currentSlot.i();
        }
        if (handler != null) {
            handler.removeCallbacks(midrollChecker);
        }
        midrollSlots.clear();
        if (prerollSlots != null) {
            prerollSlots.clear();
        }
        if (adContext != null) {
            adContext.k();
            adContext = null;
            adParameters = null;
        }
        playing = false;
        currentSlot = null;
        currentVideoId = -1;
    }

    /* CALLBACKS */

    private void playPrerollSlots() {
        Log.d(TAG, "Playing preroll slots");
        // Slots of the kind that the completion callback below routes to playNextPreroll;
        // midrollList holds the kind it routes to evalNextMidroll.
        prerollSlots = adContext.a(adParameters.z());

        List<i> midrollList = adContext.a(adParameters.A());
        if (prerollSlots != null) {
            Log.i(TAG, "Preroll slot count: " + prerollSlots.size());
        }

        if (midrollList != null) {
            Log.i(TAG, "Midroll slot count: " + midrollList.size());
        }
        midrollSlots.clear();
        if (midrollList != null) {
            for (i slot : midrollList) {
                // The value from f_() is multiplied by 1000 to match getCurrentTimePosition: 90.5
                // becomes 90500, and the int cast drops any fraction of a millisecond.
                int timeMs = (int) (slot.f_() * 1000);
                Log.i(TAG, "Midroll slot scheduled for " + timeMs);
                midrollSlots.add(new ScheduledSlot(timeMs, slot));
            }
            // Ascending order keeps the earliest cue at index 0, the only element that
            // midrollChecker and evalNextMidroll inspect.
            Collections.sort(midrollSlots, new ScheduledSlot.SlotTimeComparator());
        }

        // Wire up listeners to ad server events
        adContext.a(adParameters.w(), new h() {
            @Override
            public void a(g event) {
                playing = false;
                // This may execute after the ads were stopped,
                // so double check that we're still valid.
                if (adParameters != null) {
                    String slotBaseId = (String) event.b().get(
                            adParameters.ag());
                    if (slotBaseId != null) {
                        i slot = adContext.a(slotBaseId);
                        Log.d(TAG, "Completed playing slot: " + slotBaseId);
                        if (slot != null) {
                            currentSlot = null;

                            if (slot.g_() == adParameters
                                    .z()) {
                                playNextPreroll();
                            } else if (slot.g_() == adParameters.A()) {
                                evalNextMidroll();
                            }
                        }
                    }
                }
            }
        });
        // Pauses main content and hides its controls only if the player is actually playing.
        adContext.a(adParameters.t(), new h() {
            @Override
            public void a(g event) {
                Log.d(TAG, "Video pause requested.");
                if (videoPlayer.isPlaying()) {
                    Log.d(TAG, "Pausing video.");
                    pauseMainContent();
                }
            }
        });
        // startMainContent also ends any current slot before starting playback.
        adContext.a(adParameters.u(), new h() {
            @Override
            public void a(g event) {
                Log.d(TAG, "Video resume requested.");
                startMainContent();
            }
        });
        // Two event kinds mark playing true and three mark it false, so isPlaying follows the ad's
        // own state.
        adContext.a(adParameters.W(), playingListener);
        adContext.a(adParameters.R(), playingListener);
        adContext.a(adParameters.Q(), stoppedListener);
        adContext.a(adParameters.X(), stoppedListener);
        adContext.a(adParameters.K(), stoppedListener);
        // Posted, not called directly, so the first preroll starts on the main-thread loop after
        // this callback returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                playNextPreroll();
            }
        });
    }

    /**
     * Pops and starts the head preroll with main content paused; the completion callback calls
     * this again until the list drains. When the list is empty or was never loaded, main content
     * starts.
     */
    private void playNextPreroll() {
        if (prerollSlots != null) {
            if (prerollSlots.size() > 0) {
                pauseMainContent();
                i slot = prerollSlots.remove(0);
                Log.d(TAG, "Playing preroll slot: " + slot.a());
                currentSlot = slot;
                playing = true;
                slot.h();
            } else {
                Log.d(TAG, "Finished all prerolls. Starting main content.");
                startMainContent();
            }
        } else {
            Log.d(TAG, "No prerolls. Starting main content.");
            startMainContent();
        }
    }

    /**
     * Ends any current slot and clears the ad state. Playback and controls are restored only if
     * the player reports prepared; otherwise the player is left untouched.
     */
    private void startMainContent() {
        Log.d(TAG, "Starting main content.");
        if (currentSlot != null) {
            currentSlot.i();
        }
        playing = false;
        currentSlot = null;
        if (videoPlayer.isPrepared()) {
            videoPlayer.showControls();
            videoPlayer.startPlayback();
        }
    }

    private void pauseMainContent() {
        videoPlayer.pause();
        videoPlayer.hideControls();
    }

    /**
     * Called after a midroll ends. If the next cue is already due, for example two slots at the
     * same time, it plays at once. Otherwise main content resumes and a check is posted for 500 ms
     * later.
     */
    private void evalNextMidroll() {
        Log.d(TAG, "evalNextMidroll");
        if (!midrollSlots.isEmpty() && videoPlayer != null) {
            int time = videoPlayer.getCurrentTimePosition();
            if (time >= midrollSlots.get(0).time) {
                playNextMidroll();
            } else if (handler != null) {
                // Post delayed check to play midroll soon
                handler.postDelayed(midrollChecker, 500);

                // Resume main content for now
                startMainContent();
            }
        }
    }

    private void playNextMidroll() {
        Log.d(TAG, "playNextMidroll");
        if (!midrollSlots.isEmpty()) {
            // Pause video
            pauseMainContent();

            // Removing the slot from the list stops midrollChecker from starting the same cue
            // twice.
            ScheduledSlot slot = midrollSlots.remove(0);
            currentSlot = slot.slot;
            playing = true;
            Log.d(TAG, "Playing midroll slot: " + currentSlot.a());
            currentSlot.h();
        } else {
            Log.d(TAG, "Midroll ads completed. Starting main content.");
            startMainContent();
        }
    }

    /**
     * Passes the paused state to the context if there is one; polling stops either way.
     */
    public void onVideoPaused() {
        Log.d(TAG, "onVideoPaused");
        if (adContext != null) {
            adContext.b(adParameters.g());
        }
        handler.removeCallbacks(midrollChecker);
    }

    public void onVideoStopped() {
        Log.d(TAG, "onVideoStopped");
        if (adContext != null) {
            adContext.b(adParameters.h());
        }
        handler.removeCallbacks(midrollChecker);
    }

    /**
     * Polling restarts only when a context exists, and removing first keeps a single pending check
     * rather than one per call.
     */
    public void onVideoResumed() {
        Log.d(TAG, "onVideoResumed");
        if (adContext != null) {
            adContext.b(adParameters.f());
            handler.removeCallbacks(midrollChecker);
            handler.postDelayed(midrollChecker, 500);
        }
    }

    public void onVideoStarted() {
        Log.d(TAG, "onVideoStarted");
        if (adContext != null) {
            adContext.b(adParameters.f());
            handler.removeCallbacks(midrollChecker);
            handler.postDelayed(midrollChecker, 500);
        }
    }

    public void onVideoCompleted() {
        Log.d(TAG, "onVideoCompleted");
        if (adContext != null) {
            adContext.b(adParameters.i());
        }
        handler.removeCallbacks(midrollChecker);
    }

    /**
     * Events from any activity other than the attached one are ignored in this and the following
     * lifecycle methods.
     */
    public void onActivityPause(Activity activity) {
        if (this.activity == activity) {
            Log.d(TAG, "onActivityPause");
            if (adContext != null) {
                adContext.c(adParameters.n());
            }
            handler.removeCallbacks(midrollChecker);
        }
    }

    public void onActivityResume(Activity activity) {
        if (this.activity == activity) {
            Log.d(TAG, "onActivityResume");
            if (adContext != null) {
                adContext.c(adParameters.o());
            }
        }
    }

    public void onActivityStart(Activity activity) {
        if (this.activity == activity) {
            Log.d(TAG, "onActivityStart");
            if (adContext != null) {
                adContext.c(adParameters.l());
            }
        }
    }

    public void onActivityStop(Activity activity) {
        if (this.activity == activity) {
            Log.d(TAG, "onActivityStop");
            if (adContext != null) {
                adContext.c(adParameters.p());
            }
            handler.removeCallbacks(midrollChecker);
        }
    }

    public void onActivityRestart(Activity activity) {
        if (this.activity == activity) {
            Log.d(TAG, "onActivityRestart");
            if (adContext != null) {
                adContext.c(adParameters.m());
            }
        }
    }

    public boolean isAttachedTo(WidgetVideoPlayerView videoPlayer) {
        return this.videoPlayer == videoPlayer;
    }

    public boolean isSlotActive() {
        return currentSlot != null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Swaps the player and restarts polling against it even without a context; the checker posts
     * nothing more once it finds the player stopped or no slots.
     */
    public void setVideoPlayer(WidgetVideoPlayerView videoPlayer) {
        this.videoPlayer = videoPlayer;
        handler.removeCallbacks(midrollChecker);
        handler.postDelayed(midrollChecker, 500);
    }

    /**
     * Pairs a slot with its cue in milliseconds so that midrollSlots can be sorted by time.
     */
    private static class ScheduledSlot {
        public final i slot;
        public final int time;

        public ScheduledSlot(int time, i slot) {
            this.time = time;
            this.slot = slot;
        }

        public static class SlotTimeComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return compareSlots((ScheduledSlot) o1, (ScheduledSlot) o2);
            }

            public int compareSlots(ScheduledSlot s1, ScheduledSlot s2) {
                // Uses explicit comparisons rather than subtraction, because s1.time - s2.time can
                // overflow int for far-apart values.
                return s1.time < s2.time ? -1 : s1.time > s2.time ? 1 : 0;
            }
        }
    }
}
