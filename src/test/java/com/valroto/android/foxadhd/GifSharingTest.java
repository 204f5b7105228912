/*
 * Robolectric tests of the paths into and out of the GIF maker. They cover the full-screen player
 * starting the maker for a result and taking it back, the player's share link with a time
 * position, a GIF from the Gifs feed shared as a file, and the share dialog surviving recreation.
 * The first three tests run inside AppRun.launch() with try-with-resources. The last test starts
 * StubServer itself and clears the process state in finally. play() fakes a 5 s medium through
 * ShadowMediaPlayer and, through waitWithTime(), waits with the main looper advancing until
 * playback passes one second. startedFrom() unwraps the share chooser, and firstBytes() checks
 * that a shared URI serves a GIF header through the file provider.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.talletec.android.tsllib.CropView;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StubServer;

/**
 * The GIF maker as the full-screen player opens it and takes it back, the player's short link to
 * its time, and a GIF of the Gifs feed shared through the share dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GifSharingTest {
    /**
     * The same list id is used for the player's extras and for every TemporalVideoData lookup, so
     * the player and the maker share one stored time.
     */
    private static final TemporalVideoData.AssociatedListViewId SHORTS = TemporalVideoData.AssociatedListViewId.SHORTS_LIST_ID;

    @Before
    public void forgetTheFileProvidersFolders() throws Exception {
        AppRun.forgetTheFileProvidersFolders();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void theMakerOpensOnThePlayersTimeScrubsAndMinimizesBackToThePlayer() throws Exception {
        try (AppRun app = AppRun.launch()) {
            StandardizedDataItem item = AppRun.aShort();
            // Returns only once the short is playing past 1000 ms.
            ActivityController<ActivityVideoPlayer> player = play(app, item);
            player.get().findViewById(R.id.make_gif_button).performClick();
            // The player starts the maker for a result with request code 100, and the maker is
            // then built from that same intent.
            ShadowActivity.IntentForResult started = shadowOf(player.get()).getNextStartedActivityForResult();
            assertEquals(100, started.requestCode);
            player.pause();
            // The stored time is read in whole seconds, after the pause.
            int second = TemporalVideoData.getInstance().getVideoTime(SHORTS, item.contentType, item.id) / 1000;

            ActivityController<ActivityGifMaker> maker = Robolectric.buildActivity(ActivityGifMaker.class, started.intent).setup();
            Object shown = firstFrameShown(app, maker.get());
            // The first frame of a second is 1 + second * 24; for example, second 1 gives frame
            // 25. assertSame means the maker shows the exact bitmap held in BitmapCache.
            assertSame(frame(maker.get(), item, 1 + second * 24), shown);
            // to the end of the bar: the last second a whole range of frames fits in, 2 of 5
            View seekBar = maker.get().findViewById(R.id.seekbar);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                // DOWN is sent at the left edge; MOVE and UP are sent at the right edge, all at
                // the bar's vertical middle.
                float x = action == MotionEvent.ACTION_DOWN ? 0 : seekBar.getWidth();
                seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.getHeight() / 2f, 0));
            }
            shown = firstFrameShown(app, maker.get());
            assertSame(frame(maker.get(), item, 1 + 2 * 24), shown);

            // zoom_restore finishes the maker.
            maker.get().findViewById(R.id.zoom_restore).performClick();
            assertTrue(maker.get().isFinishing());
            maker.pause().stop().destroy();
            // The maker's result code and intent are delivered back to the player the way the
            // system would.
            shadowOf(player.get()).receiveResult(started.intent, shadowOf(maker.get()).getResultCode(), shadowOf(maker.get()).getResultIntent());
            assertTrue(player.get().isFinishing());
            // After the player finishes, the store still marks full-screen playback for the list
            // and keeps its MediaPlayer.
            assertTrue(TemporalVideoData.getInstance().isFullscreenStillPlaying(SHORTS));
            assertNotNull(TemporalVideoData.getInstance().getMediaPlayer(SHORTS));
        }
    }

    @Test
    public void thePlayersShortLinkLeadsToItsTime() throws Exception {
        try (AppRun app = AppRun.launch()) {
            StandardizedDataItem item = AppRun.aShort();
            ActivityVideoPlayer player = play(app, item).get();
            player.findViewById(R.id.share_button).performClick();
            ((CheckBox) player.findViewById(R.id.share_with_position_checkbox)).setChecked(true);
            // The position is read before sharing and truncated to seconds, the same unit the
            // link's "t" part uses.
            int second = ((WidgetVideoPlayerView) player.findViewById(R.id.video_view)).getCurrentTimePosition() / 1000;
            player.findViewById(R.id.video_share_now_button).performClick();
            Intent share = startedFrom(app, player);
            // The expected link is ".../b/s", then the item id, then "t" and the second, placed in
            // the share_body_text string.
            assertEquals(player.getString(R.string.share_body_text, "http://127.0.0.1:8765/b/s" + item.id + "t" + second),
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void aGifOfTheFeedIsSharedAsAFile() throws Exception {
        try (AppRun app = AppRun.launch()) {
            // The feed must be shown before the Gifs button can open its page.
            app.waitForShows();
            app.activity.findViewById(R.id.button_gif).performClick();
            // A one-element array lets the anonymous condition store the button it finds.
            final View[] shareButton = new View[1];
            app.waitFor("the gifs", new AppRun.Condition() {
                @Override
                public boolean holds() {
                    for (Fragment page : app.activity.getSupportFragmentManager().getFragments()) {
                        // Only a GifsFragment whose view exists has a list with rows to search.
                        if (page instanceof GifsFragment && page.getView() != null) {
                            ListView gifs = ((GifsFragment) page).getListView();
                            // The loop stops at the first row that has a share button.
                            for (int i = 0; i < gifs.getChildCount() && shareButton[0] == null; i++) {
                                shareButton[0] = gifs.getChildAt(i).findViewById(R.id.share_button);
                            }
                        }
                    }
                    return shareButton[0] != null;
                }
            });
            shareButton[0].performClick();
            Intent share = startedFrom(app, app.activity);
            assertEquals("image/gif", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8765/b/"));
            // "GIF89a" is the GIF header, so the shared URI serves the downloaded file, not a
            // link.
            assertEquals("GIF89a", firstBytes(app.activity, (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
    }

    @Test
    public void theShareDialogRecreatedWithItsActivityStillShares() throws Exception {
        StubServer.start();
        try {
            // A bare FragmentActivity hosts the dialog, so the test depends only on
            // showShareGifDialog.
            ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
            FoxAdhdUtils.showShareGifDialog(host.get(), host.get().getSupportFragmentManager(),
                    "http://127.0.0.1:8765/media/teal.gif", "http://127.0.0.1:8765/b/g1t0");
            // before the download's result reaches the main thread
            host.recreate();
            Intent share = null;
            // Runs the main looper until the recreated activity starts the share, giving up after
            // 20 s of real time.
            for (long end = System.currentTimeMillis() + 20000; share == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                share = shadowOf(host.get()).getNextStartedActivity();
            }
            assertNotNull("no share", share);
            // The started intent is the chooser, and the share intent is carried in its
            // EXTRA_INTENT.
            Intent gif = (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("GIF89a", firstBytes(host.get(), (Uri) gif.getParcelableExtra(Intent.EXTRA_STREAM)));
            host.pause().stop().destroy();
        } finally {
            // This test has no AppRun, so it stops the server and clears the process state itself,
            // even when an assertion fails.
            StubServer.stop();
            AppRun.forgetTheProcess();
        }
    }

    /** The first short of the server's feed, as the app maps it. */
    /**
     * The full-screen player on the short, as its list opens it, playing past its first second.
     * Robolectric plays no media; the short is said to last its 5 s.
     */
    private static ActivityController<ActivityVideoPlayer> play(AppRun app, StandardizedDataItem item) throws Exception {
        // Every source reports 5000 ms, matching the short's 5 s, so the player has a duration to
        // play against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        final ActivityController<ActivityVideoPlayer> player = Robolectric.buildActivity(ActivityVideoPlayer.class,
                new Intent().putExtra("data", item).putExtra("listId", SHORTS)).setup();
        final WidgetVideoPlayerView view = (WidgetVideoPlayerView) player.get().findViewById(R.id.video_view);
        waitWithTime(app, "the short playing", new AppRun.Condition() {
            @Override
            public boolean holds() {
                // Playback past 1000 ms makes the stored time at least one second.
                return view.isPlaying() && view.getCurrentTimePosition() >= 1000;
            }
        });
        return player;
    }

    private static Object frame(Activity maker, StandardizedDataItem item, int n) {
        // Looks up the cache by the same URL FoxAdhdUtils builds for frame n, so the result can be
        // compared by identity.
        return BitmapCache.get(FoxAdhdUtils.buildFrameUrl(maker, item.frameset, n, item.frameType));
    }

    /** Waits for the frames the maker loads and gives the first one its preview plays. */
    private static Object firstFrameShown(AppRun app, final ActivityGifMaker maker) throws Exception {
        waitWithTime(app, "the frames", new AppRun.Condition() {
            @Override
            public boolean holds() {
                return maker.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
            }
        });
        AnimationDrawable preview = (AnimationDrawable) ((CropView) maker.findViewById(R.id.crop)).getDrawable();
        assertTrue(preview.isRunning());
        // The bitmap of the preview's first frame, which is the first frame of the selection.
        return ((BitmapDrawable) preview.getFrame(0)).getBitmap();
    }

    /** The intent the activity starts in the system's share chooser. */
    private static Intent startedFrom(AppRun app, final Activity activity) throws Exception {
        final Intent[] chooser = new Intent[1];
        app.waitFor("the share", new AppRun.Condition() {
            @Override
            public boolean holds() {
                // Each call takes the next started activity, so a found intent is stored in the
                // same step as the check.
                return (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // Returns the intent wrapped in the chooser, not the chooser itself.
        return (Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String firstBytes(Activity activity, Uri uri) throws Exception {
        // Every shared file must come from the app's file provider.
        assertEquals("com.valroto.android.foxadhd.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] start = new byte[6];
            // A single read must return all six header bytes.
            assertEquals(6, in.read(start));
            return new String(start, "US-ASCII");
        }
    }

    /** As AppRun.waitFor, with the clock running: the player plays and the screen draws frames. */
    private static void waitWithTime(AppRun app, String what, final AppRun.Condition condition) throws Exception {
        app.waitFor(what, new AppRun.Condition() {
            @Override
            public boolean holds() {
                // Each check first runs 20 ms of the main looper, so playback advances and frames
                // are drawn while waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return condition.holds();
            }
        });
    }
}
