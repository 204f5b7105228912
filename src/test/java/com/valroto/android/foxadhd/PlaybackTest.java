/*
 * Runs playback through the app's own screens. Each test first registers a
 * ShadowMediaPlayer.MediaInfo under the URL that url() builds for a release; hostPlays does this
 * before launch, so the player's data source resolves to that media. The list's activity starts
 * the full-screen player through an intent, which Robolectric does not open itself. fullScreen and
 * backToTheList therefore play the system's part by driving both ActivityControllers in lifecycle
 * order. The view helpers find rows by their text and find players or lists by type anywhere in
 * the tree. Singletons that the app shares across screens are checked through reflection where
 * needed, and they are reset after each test.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.data.TemporalVideoData;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Streaming playback as the user runs it from the feed pages, against the server in stubs/. The
 * host's part is Robolectric's media player: each test registers what the server's videos play like
 * (a minute long; where a test needs it, a caption on screen or a failure at some time).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * TemporalVideoData is a singleton. Without this reset, the video state and fullscreen flags
     * one test leaves behind would carry into the next.
     */
    @After
    public void forgetHandedOverPlayers() {
        TemporalVideoData.getInstance().clearAllVideoState();
        TemporalVideoData.getInstance().clearFullscreenFlags();
    }

    @Test
    public void anEpisodePlaysInlineFromTheShowsPageWithItsController() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            WidgetVideoPlayerView player = playEpisode(app);
            assertEquals(url("ep101"), player.getLoadedUrl());
            player.setVideoDimensions(1920, 1080);
            // Idling the main looper runs the layout work queued after setting the size. A
            // 1920x1080 video must then get a 16:9 height, for example 900 px on a 1600 px wide
            // texture.
            shadowOf(Looper.getMainLooper()).idle();
            View texture = player.findViewById(R.id.video_texture);
            assertEquals(texture.getWidth() * 9 / 16, texture.getLayoutParams().height);
            assertTrue(player.findViewById(R.id.play_pause).isShown());
            // "01:00" comes from the 60000 ms duration that hostPlays registered. The volume
            // button is expected to stay hidden inline; the full-screen test uses it.
            assertEquals("01:00", ((TextView) player.findViewById(R.id.time_total)).getText().toString());
            assertFalse(player.findViewById(R.id.volume).isShown());
        }
    }

    @Test
    public void aShortPlaysInlineFromTheShortsPage() throws Exception {
        hostPlays("sh201");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            app.activity.findViewById(R.id.button_shorts).performClick();
            // list picks the ListView whose adapter is a ShortsListAdapter, so the wait ends only
            // once that list holds the row.
            app.waitFor("the shorts", () -> row(list(app, ShortsListAdapter.class), "Slice Rescue") != null);
            ListView shorts = list(app, ShortsListAdapter.class);
            row(shorts, "Slice Rescue").findViewById(R.id.video_image).performClick();
            assertEquals(url("sh201"), playing(app, shorts).getLoadedUrl());
        }
    }

    @Test
    public void aLikedItemPlaysInlineFromTheProfileLikesTab() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            app.activity.findViewById(R.id.button_show_likes).performClick();
            View likes = app.activity.findViewById(R.id.profile_pager);
            app.waitFor("the liked episode", () -> row(likes, "Extra Cheese") != null);
            row(likes, "Extra Cheese").findViewById(R.id.video_image).performClick();
            assertEquals(url("ep101"), playing(app, likes).getLoadedUrl());
            // At its end the row turns back into its marquee.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            app.waitFor("the marquee again", () -> find(likes, WidgetVideoPlayerView.class) == null);
        }
    }

    @Test
    public void aPlaybackErrorShowsItsMessageAndReleasesThePlayer() throws Exception {
        // The scheduled error fires 1000 ms into playback. Idling 2 s passes it, which must show
        // the error toast and remove the player from the list.
        hostPlays("ep101").scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(ShadowToast.showedCustomToast(app.activity.getString(R.string.video_playback_error), R.id.toast_text));
            assertNull(find(app.showsList(), WidgetVideoPlayerView.class));
        }
    }

    @Test
    public void captionsOfTheSrtTheSmilNamesTurnOnAndOff() throws Exception {
        // The event at 2000 ms delivers a caption only if the app has selected a timed-text track
        // by then. The caption button therefore has to select it before the 3 s idle passes that
        // time.
        hostPlays("ep101").scheduleEventAtOffset(2000, (mp, shadow) -> showCaption(mp, "Pizza Patrol, roll out!"));
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            WidgetVideoPlayerView player = playEpisode(app);
            TextView captions = (TextView) player.findViewById(R.id.captions);
            player.findViewById(R.id.closed_caption_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(captions.isShown());
            assertEquals("Pizza Patrol, roll out!", captions.getText().toString());
            player.findViewById(R.id.closed_caption_button).performClick();
            // A second click must hide the captions view again.
            assertFalse(captions.isShown());
        }
    }

    @Test
    public void theFullScreenButtonAndBackKeepTheTimeAndTheCaptions() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            WidgetVideoPlayerView inline = playEpisode(app);
            // The seek to 12000 ms must carry into full screen, with a tolerance of 1000 ms.
            // Captions are switched on there, and a seek to 20000 ms must come back to the inline
            // player together with the captions.
            inline.seekTo(12000);
            inline.findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            WidgetVideoPlayerView full = (WidgetVideoPlayerView) fullScreen.get().findViewById(R.id.video_view);
            assertEquals(12000, full.getCurrentTimePosition(), 1000);
            fullScreen.get().findViewById(R.id.fullscreen_closed_caption_button).performClick();
            full.seekTo(20000);
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
            inline = playing(app, app.showsList());
            assertEquals(20000, inline.getCurrentTimePosition(), 1000);
            assertTrue(inline.isCaptionsShown());
        }
    }

    @Test
    public void turningTheDeviceOpensAndClosesFullScreen() throws Exception {
        // Robolectric's sensor manager starts without an accelerometer, so one is added before
        // launch for the app to find.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app);
            // Holding the device at 90 degrees must make the list's activity start the full-screen
            // one. Holding it at 0 degrees must make the full-screen activity finish.
            hold(sensors, accelerometer, 90, () -> shadowOf(app.activity).peekNextStartedActivity() != null);
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            hold(sensors, accelerometer, 0, () -> fullScreen.get().isFinishing());
            backToTheList(app, fullScreen);
            playing(app, app.showsList());
        }
    }

    @Test
    public void minimizeAndTheEndOfTheVideoReturnToTheList() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            // The zoom_restore button inside the full-screen player minimizes it by finishing the
            // activity.
            fullScreen.get().findViewById(R.id.video_view).findViewById(R.id.zoom_restore).performClick();
            assertTrue(fullScreen.get().isFinishing());
            backToTheList(app, fullScreen);
            playing(app, app.showsList()).findViewById(R.id.zoom_restore).performClick();
            fullScreen = fullScreen(app);
            // The end of the video, past 60 s, must also finish full screen. The list then keeps
            // no player.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(fullScreen.get().isFinishing());
            backToTheList(app, fullScreen);
            app.waitFor("the list without a player", () -> find(app.showsList(), WidgetVideoPlayerView.class) == null);
        }
    }

    @Test
    public void theControllerPlaysPausesSeeksAndStepsTheVolumeInFullScreen() throws Exception {
        hostPlays("ep101");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at its maximum, so the volume steps below have a known starting
        // point.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            WidgetVideoPlayerView full = (WidgetVideoPlayerView) fullScreen.get().findViewById(R.id.video_view);
            full.findViewById(R.id.play_pause).performClick();
            assertFalse(full.isPlaying());
            full.findViewById(R.id.play_pause).performClick();
            assertTrue(full.isPlaying());
            SeekBar seekBar = (SeekBar) full.findViewById(R.id.seekbar);
            // The listener is taken from the shadow and called directly, as the seek bar's own
            // touch handling would. Setting half the maximum must seek to about 30000 of the 60000
            // ms and show "00:30".
            SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
            drag.onStartTrackingTouch(seekBar);
            seekBar.setProgress(seekBar.getMax() / 2);
            drag.onStopTrackingTouch(seekBar);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(30000, full.getCurrentTimePosition(), 1000);
            assertEquals("00:30", ((TextView) full.findViewById(R.id.time_current)).getText().toString());
            int[] steps = new int[5];
            for (int i = 0; i < steps.length; i++) {
                full.findViewById(R.id.volume).performClick();
                steps[i] = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // Each click must lower the volume by 4 until it reaches 0. The next click after that
            // must raise it to 4.
            assertEquals("[12, 8, 4, 0, 4]", java.util.Arrays.toString(steps));
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
        }
    }

    @Test
    public void tappingTheErrorTextInFullScreenReloadsTheVideo() throws Exception {
        ShadowMediaPlayer.MediaInfo video = hostPlays("ep101");
        // A handle to the scheduled failure is kept so it can be removed before the retry.
        // Otherwise the reloaded video would fail again at 5000 ms.
        ShadowMediaPlayer.MediaEvent failure = video.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            View errorText = fullScreen.get().findViewById(R.id.video_error_text);
            assertTrue(errorText.isShown());
            video.removeEvent(failure);
            // Tapping the error text must reload the video. With the failure removed, it must play
            // and the error text must hide.
            errorText.performClick();
            playing(app, fullScreen.get().findViewById(R.id.video_view));
            assertFalse(errorText.isShown());
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
        }
    }

    @Test
    public void theAdManagerServesTheFullScreenActivityAndItsContentStarts() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            // recreate() replaces the full-screen activity. AdManager's private activity field
            // must then hold the new instance, and the manager must be attached to the new player.
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app).recreate();
            WidgetVideoPlayerView full = playing(app, fullScreen.get().findViewById(R.id.video_view));
            Field attached = AdManager.class.getDeclaredField("activity");
            attached.setAccessible(true);
            assertSame(fullScreen.get(), attached.get(AdManager.getInstance()));
            assertTrue(AdManager.getInstance().isAttachedTo(full));
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
        }
    }

    @Test
    public void shareSendsTheShortLinkAtTheCurrentTimeAndMakeGifOpensTheGifMaker() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            ActivityVideoPlayer player = fullScreen.get();
            ((WidgetVideoPlayerView) player.findViewById(R.id.video_view)).seekTo(12000);
            shadowOf(Looper.getMainLooper()).idle();
            player.findViewById(R.id.share_button).performClick();
            player.findViewById(R.id.share_with_position_checkbox).performClick();
            player.findViewById(R.id.video_share_now_button).performClick();
            app.waitFor("the share", () -> shadowOf(player).peekNextStartedActivity() != null);
            // The share is started through a chooser, and the real share intent sits in
            // EXTRA_INTENT. Its text must be share_body_text filled with the short link expected
            // for this episode at the 12 s position.
            Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(player.getString(R.string.share_body_text, app.activity.getString(R.string.url_base) + "b/e101t12"),
                    share.getStringExtra(Intent.EXTRA_TEXT));
            player.findViewById(R.id.make_gif_button).performClick();
            // The Make GIF button must start ActivityGifMaker.
            assertEquals(ActivityGifMaker.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
            player.findViewById(R.id.share_button).performClick();
            player.onBackPressed();
            backToTheList(app, fullScreen);
            Field handler = ActivityVideoPlayer.class.getDeclaredField("uiHandler");
            handler.setAccessible(true);
            // Once the activity is paused, stopped and destroyed, its uiHandler must hold no
            // pending timeUpdater callbacks.
            assertFalse(((android.os.Handler) handler.get(player)).hasCallbacks(player.timeUpdater));
        }
    }

    @Test
    public void likeAndCommentAskALoggedOutViewerToLogIn() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            fullScreen.get().findViewById(R.id.comment_button).performClick();
            // While logged out, the comment and like buttons show a popup asking the viewer to log
            // in. Tapping the popup must finish full screen, and the list's login drawer must be
            // open afterwards.
            assertEquals(app.activity.getString(R.string.login_first_comment), popupText());
            fullScreen.get().findViewById(R.id.like_button).performClick();
            assertEquals(app.activity.getString(R.string.login_first_like), popupText());
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
            assertTrue(fullScreen.get().isFinishing());
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
            assertTrue(((com.talletec.android.tsllib.SlidingDrawer) app.activity.findViewById(R.id.login_drawer)).isOpened());
        }
    }

    @Test
    public void likeAndCommentOfALoggedInViewerReachTheServerAlsoFromARestoredCommentDialog() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            View like = fullScreen.get().findViewById(R.id.like_button);
            // The logged-in viewer's episode starts out liked. Tapping like must unselect the
            // button, and the server's favorites must drop id 101.
            assertTrue(like.isSelected());
            like.performClick();
            assertFalse(like.isSelected());
            app.waitFor("the unlike", () -> !server("favorites?UID=8d1f02ab").contains("\"id\":101"));
            fullScreen.get().findViewById(R.id.comment_button).performClick();
            // The comment dialog is opened before recreate(), so it must come back by its tag in
            // the new activity. Submitting from it must reach the server's shows and then close
            // the dialog.
            fullScreen.recreate();
            CommentDialogFragment comment = (CommentDialogFragment) fullScreen.get().getSupportFragmentManager().findFragmentByTag("comment_dialog");
            ((EditText) comment.getView().findViewById(R.id.share_input)).setText("Cheesy!");
            comment.getView().findViewById(R.id.submit_button).performClick();
            app.waitFor("the comment", () -> server("shows").contains("Cheesy"));
            app.waitFor("the dialog to close", () -> fullScreen.get().getSupportFragmentManager().findFragmentByTag("comment_dialog") == null);
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
        }
    }

    @Test
    public void watchRecordsReachLocalyticsAsVideoWatchedEvents() throws Exception {
        hostPlays("ep101");
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            playEpisode(app).findViewById(R.id.zoom_restore).performClick();
            ActivityController<ActivityVideoPlayer> fullScreen = fullScreen(app);
            View playPause = fullScreen.get().findViewById(R.id.video_view).findViewById(R.id.play_pause);
            // Two clicks pause and then resume, so the watch record must report a pause as well as
            // full screen.
            playPause.performClick();
            playPause.performClick();
            fullScreen.get().onBackPressed();
            backToTheList(app, fullScreen);
            boolean watched = false;
            for (ShadowLog.LogItem record : ShadowLog.getLogsForTag("Localytics")) {
                // Every record logged under the tag is scanned, and watched becomes true if at
                // least one Video Watched event has all three parts.
                watched |= record.msg.startsWith("event Video Watched") && record.msg.contains("Did Pause=YES")
                        && record.msg.contains("Did Enter Fullscreen=YES") && record.msg.contains(url("ep101"));
            }
            assertTrue(watched);
        }
    }

    // ---------------------------------------------------------------- the host and the user

    private static String url(String release) {
        // The same string is both the key the host registers media under and the URL the players
        // are expected to load, so the two must be built the same way.
        return RuntimeEnvironment.getApplication().getString(R.string.url_base) + "link.theplatform.com/s/" + release
                + "?switch=http&format=redirect";
    }

    /** The host's media player: the release's video plays for a minute. */
    private static ShadowMediaPlayer.MediaInfo hostPlays(String release) {
        // A duration of 60000 ms and a preparation delay of 0. The returned MediaInfo lets the
        // caller schedule errors and events on it.
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(60000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(release)), video);
        return video;
    }

    /** The host renders a caption of the timed-text track the app selected, if it selected one. */
    private static void showCaption(MediaPlayer player, String text) {
        int track = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        // If no timed-text track is selected, the index is out of range, or the track is of
        // another type, no caption is delivered. The caption test then fails on isShown.
        if (track < 0 || track >= tracks.length || tracks[track].getTrackType() != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
            return;
        }
        try {
            // The app's timed-text listener is read from MediaPlayer's private field and called
            // with a TimedText built through its constructor. A reflection failure fails the test.
            Field listener = MediaPlayer.class.getDeclaredField("mOnTimedTextListener");
            listener.setAccessible(true);
            ((MediaPlayer.OnTimedTextListener) listener.get(player)).onTimedText(player,
                    TimedText.class.getConstructor(String.class, Rect.class).newInstance(text, null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device held at an angle (0 upright, 90 on its side), wobbling a little, until the app turns. */
    private static void hold(ShadowSensorManager sensors, Sensor accelerometer, int degrees, AppRun.Condition turned) throws Exception {
        // The condition is checked before each event, so the loop returns at once if the app has
        // already turned. After 100 rounds, about 5 s with the 50 ms sleeps, it fails instead.
        for (int i = 0; !turned.holds(); i++) {
            if (i == 100) {
                throw new AssertionError("the app did not turn to " + degrees + " degrees");
            }
            // The tilt alternates 1 degree either side of the target so that successive readings
            // differ. At 90 degrees the tilt is about 1 degree, which puts almost all of the 9.81
            // gravity on -x. At 0 degrees the tilt is about 89 or 91 degrees, which puts it on y.
            double tilt = Math.toRadians(90 - degrees + (i % 2 == 0 ? 1 : -1));
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{(float) (-9.81 * Math.cos(tilt)), (float) (9.81 * Math.sin(tilt)), 0f}).build());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Taps the first show, then the play button of its episode; returns the player once it plays. */
    private static WidgetVideoPlayerView playEpisode(AppRun app) throws Exception {
        ListView shows = app.showsList();
        row(shows, "Pizza Patrol").findViewById(R.id.video_image).performClick();
        // Clicking the show's image opens its episodes in place inside the list. The play button
        // is then looked up in the parent of episode_list.
        app.waitFor("the episodes", () -> shows.findViewById(R.id.episode_list) != null);
        ((View) shows.findViewById(R.id.episode_list).getParent()).findViewById(R.id.play_button).performClick();
        return playing(app, shows);
    }

    private static void logIn(AppRun app) throws Exception {
        app.openDrawer(R.id.login_email);
        app.logIn("ann@example.com", "pizza-ann");
        app.waitForProfile("Ann");
    }

    private static WidgetVideoPlayerView playing(AppRun app, View in) throws Exception {
        // This waits until a player exists under the view and is playing, then returns the first
        // one found.
        app.waitFor("a playing video", () -> find(in, WidgetVideoPlayerView.class) != null && find(in, WidgetVideoPlayerView.class).isPlaying());
        return find(in, WidgetVideoPlayerView.class);
    }

    /** Opens the activity the list started, as the system does: the list's screen pauses first. */
    private static ActivityController<ActivityVideoPlayer> fullScreen(AppRun app) throws Exception {
        // getNextStartedActivity consumes the started intent. The list's activity is paused before
        // the player is set up and stopped after it, as the system orders the two.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        app.controller.pause();
        ActivityController<ActivityVideoPlayer> player = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).setup();
        app.controller.stop();
        playing(app, player.get().findViewById(R.id.video_view));
        return player;
    }

    /** The system's part once full screen finishes: the list's screen comes back. */
    private static void backToTheList(AppRun app, ActivityController<ActivityVideoPlayer> player) {
        // The full-screen activity pauses first, then the list restarts and resumes, and only then
        // is full screen stopped and destroyed. This mirrors the order Android uses when returning
        // to an activity.
        player.pause();
        app.controller.restart().resume();
        player.stop().destroy();
    }

    private static String popupText() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This reads the text of the most recently shown popup window from its toast_text view.
        return ((TextView) popup.getContentView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String server(String path) {
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_base) + path).openStream()) {
            // The \A delimiter makes next() return the whole body as one token. An empty body
            // makes next() throw, and an IOException fails the test.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView list(AppRun app, Class<?> adapter) {
        // The search is limited to primary_content, the main screen's pager.
        return find(app.activity.findViewById(R.id.primary_content), ListView.class, adapter);
    }

    /** The row showing the text, in any list under the view. */
    private static View row(View in, String text) {
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            View child = ((ViewGroup) in).getChildAt(i);
            // Only direct children of a ListView count as rows, and a row matches if any TextView
            // inside it contains the text. Views outside lists are only searched through.
            View found = in instanceof ListView ? (hasText(child, text) ? child : null) : row(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // Matching uses contains, so a row also matches on part of a longer text.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The first view of the type in the tree; for a list, the first whose adapter is of the given type. */
    private static <T extends View> T find(View view, Class<T> type, Class<?> adapter) {
        // A non-null adapter class is only valid when the type is a ListView or a subclass,
        // because the view is cast to ListView. The tree is searched depth first, parent before
        // children.
        if (type.isInstance(view) && (adapter == null || adapter.isInstance(unwrap(((ListView) view).getAdapter())))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, adapter);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ListAdapter unwrap(ListAdapter adapter) {
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter.
        // Unwrapping it lets the adapter class be compared with the app's own adapter.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }
}
