/*
 * Runs end-to-end download tests, each launching the app through AppRun against the stub server
 * and driving it with clicks, synthetic touches and dialog confirmations. Helpers scroll the shows
 * list to a show's row, expand it to its episode list, tap an episode row's right edge, and press
 * the positive button of an expected alert. They also run the download service by hand with the
 * intent the app started it with. Checks read RegistryPersistentDeviceState's queue and download
 * records, the files on disk and the row's icon. Each test closes the app in try-with-resources,
 * which also stops the server and resets singletons.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valroto.android.foxadhd.data.VideoDownloadService;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.SlidingDrawer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download jobs, run from the launcher against the server in stubs/: an episode downloaded
 * from its row in the Shows page, cancelled and deleted there, listed and deleted in the Saved
 * tab, and played offline. The shows come latest first: Sock Opera (105), Moon Janitors (104,
 * pinned, then the download-only 103), Pizza Patrol (101, then 102, which the TV provider gates).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * The stub server's media file: the saved file's size and the decrypted copy the player reads
     * are both compared against it.
     */
    private static final File EPISODE = new File("stubs/server/media/episode.mp4");

    @Test
    public void downloadsAnEpisodeFromItsRowAfterLogInAndConfirmation() throws Exception {
        // Taken before the app starts, so that after close any download-queue monitor thread the
        // app left running shows up as one missing from this set.
        Set<Thread> monitorsBefore = queueMonitors();
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            expand(app, 0);
            // Episode 0 of show 0 is episode 105 in the checks below; this first tap comes while
            // logged out, so it shows a popup instead of starting a download.
            tapRightEdge(app, episodeRow(app, 0, 0));
            // logged out: the log-in comes first, in the login drawer
            PopupWindow loginFirst = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(app.activity.getString(R.string.login_first_download), text(loginFirst.getContentView()));
            // Clicking the popup's content asks for the login drawer, which the next wait checks
            // is open.
            loginFirst.getContentView().performClick();
            app.waitFor("the login drawer", () -> ((SlidingDrawer) app.activity.findViewById(R.id.login_drawer)).isOpened());
            logIn(app);

            // The second tap comes after log-in, so the non-Wi-Fi confirmation is asked before the
            // episode is queued.
            tapRightEdge(app, episodeRow(app, 0, 0));
            confirm(app, R.string.confirm_non_wifi_download);
            app.waitFor("the queue", () -> RegistryPersistentDeviceState.getInstance().nextFromDownloadQueue() != null);
            TextView progress = (TextView) episodeRow(app, 0, 0).findViewById(R.id.progress_text);
            // Checked before runDownloadService, so the row shows 0% while the episode is only
            // queued.
            assertTrue(progress.isShown() && progress.getText().toString().equals("0%"));
            runDownloadService(app);
            app.waitFor("the download", () -> RegistryPersistentDeviceState.getInstance().isDownloaded(105));

            RegistryPersistentDeviceState.DownloadState.DownloadMetaData saved =
                    RegistryPersistentDeviceState.getInstance().getDownloadedFileMetadata(105);
            assertTrue(saved.isEncrypted);
            // The saved file must be exactly 24 + 16 = 40 bytes longer than the source; for a
            // 1000-byte source it must be 1040 bytes.
            assertEquals(EPISODE.length() + 24 + 16, new File(saved.videoFilename).length());
            assertNotNull(saved.captionFilename);
            assertTrue(new File(saved.captionFilename).length() > 0);
            // After the download the row shows the device drawable instead of the download
            // drawable.
            assertEquals(R.drawable.device, downloadIcon(app));
        }
        // the download queue's monitor ends with the screen
        for (int i = 0; i < 100 && !monitorsBefore.containsAll(queueMonitors()); i++) {
            Thread.sleep(20);
        }
        // The loop above polls up to 100 times at 20 ms, about 2 s, because threads can end a
        // little after close; this assertion is the real check.
        assertTrue(monitorsBefore.containsAll(queueMonitors()));
    }

    /** The threads running a download queue's monitor. */
    private static Set<Thread> queueMonitors() {
        Set<Thread> monitors = new HashSet<Thread>();
        // A thread counts as a monitor when any frame of its current stack mentions
        // DownloadQueueMonitor; Arrays.toString joins the frames into one string to search.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.toString(stack).contains("DownloadQueueMonitor")) {
                monitors.add(thread);
            }
        });
        return monitors;
    }

    @Test
    public void gatedEpisodeIsRefusedByTheTvProvider() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            expand(app, 2);
            // Episode 1 of show 2 is the one the TV provider gates; after the confirmation the app
            // shows the access-denied alert.
            tapRightEdge(app, episodeRow(app, 2, 1));
            confirm(app, R.string.confirm_non_wifi_download);
            app.waitFor("the refusal", () -> message(ShadowAlertDialog.getLatestAlertDialog())
                    .equals(app.activity.getString(R.string.mvpd_access_denied)));
            // Nothing was queued, so the refusal comes before the episode enters the download
            // queue.
            assertNull(RegistryPersistentDeviceState.getInstance().nextFromDownloadQueue());
        }
    }

    @Test
    public void downloadOnlyEpisodeOffersItsDownloadInsteadOfPlaying() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            expand(app, 1);
            // A tap 10 pixels from the left edge, away from the download icon at the right edge,
            // on episode 1 of show 1, which the checks below identify as 103.
            tap(app, episodeRow(app, 1, 1), 10);
            showRow(app, 1).findViewById(R.id.play_button).performClick();
            // Two dialogs come in order, the download-only offer and then the non-Wi-Fi
            // confirmation, and each confirm waits for its own message.
            confirm(app, R.string.download_only_logged_in);
            confirm(app, R.string.confirm_non_wifi_download);
            app.waitFor("the queue", () -> RegistryPersistentDeviceState.getInstance().nextFromDownloadQueue() != null);
            assertEquals(103, RegistryPersistentDeviceState.getInstance().nextFromDownloadQueue().id);
            // No player view was added, so pressing play queued a download instead of starting
            // playback.
            assertNull(app.activity.findViewById(R.id.video_holder));
            runDownloadService(app);
            app.waitFor("the download", () -> RegistryPersistentDeviceState.getInstance().isDownloaded(103));
        }
    }

    @Test
    public void deletesAndCancelsFromTheEpisodeRow() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            download(app);
            // Both paths are read while the episode is still recorded as downloaded, so the wait
            // below can check that the files are gone.
            String video = RegistryPersistentDeviceState.getInstance().getDownloadedFileMetadata(105).videoFilename;
            String captions = RegistryPersistentDeviceState.getInstance().getDownloadedFileMetadata(105).captionFilename;
            deleteFromRow(app);
            app.waitFor("the files gone", () -> !new File(video).exists() && !new File(captions).exists());
            assertFalse(RegistryPersistentDeviceState.getInstance().isDownloaded(105));

            // The episode is queued again and deleted from its row before the service runs, which
            // empties the queue.
            tapRightEdge(app, episodeRow(app, 0, 0));
            confirm(app, R.string.confirm_non_wifi_download);
            app.waitFor("the queue", () -> RegistryPersistentDeviceState.getInstance().nextFromDownloadQueue() != null);
            deleteFromRow(app);
            assertNull(RegistryPersistentDeviceState.getInstance().nextFromDownloadQueue());
            // the download the queue had started ends without being recorded or shown
            runDownloadService(app);
            assertFalse(RegistryPersistentDeviceState.getInstance().isDownloaded(105));
            // The row is back to the download icon, as before any download.
            assertEquals(R.drawable.download, downloadIcon(app));
        }
    }

    @Test
    public void savedTabListsDownloadsAndDeletesOneAfterConfirmation() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            download(app);
            String video = RegistryPersistentDeviceState.getInstance().getDownloadedFileMetadata(105).videoFilename;
            openDrawer(app);
            app.activity.findViewById(R.id.button_show_saved).performClick();
            // The Saved tab fills its rows after the click, so the wait polls for a close button
            // inside the profile pager.
            app.waitFor("the saved episode", () -> savedCloseButton(app) != null);
            // The title is read from the close button's parent, the saved row, and trimmed of
            // surrounding whitespace.
            TextView title = (TextView) ((View) savedCloseButton(app).getParent()).findViewById(R.id.video_title);
            assertEquals("Lost Left", title.getText().toString().trim());

            savedCloseButton(app).performClick();
            // The delete needs this confirmation; the wait then requires both the row and the
            // video file to be gone.
            confirm(app, R.string.confirm_saved_episode_delete);
            app.waitFor("the saved episode gone", () -> savedCloseButton(app) == null && !new File(video).exists());
            assertFalse(RegistryPersistentDeviceState.getInstance().isDownloaded(105));
        }
    }

    @Test
    public void playsASavedEpisodeOfflineWithItsCaptions() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            logIn(app);
            download(app);
            // With no active network, the play press has only the saved copy to play.
            shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            File decrypted = new File(app.activity.getCacheDir(), "tmp.mp4");
            // The player is expected to read the decrypted copy tmp.mp4 in the cache dir, so that
            // data source is registered with the shadow player as 10000 ms long with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(decrypted.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));

            showRow(app, 0).findViewById(R.id.play_button).performClick();
            app.waitFor("the player", () -> app.activity.findViewById(R.id.video_holder) != null);
            WidgetVideoPlayerView player = (WidgetVideoPlayerView) app.activity.findViewById(R.id.video_holder);
            app.waitFor("the decrypted video loaded", () -> player.isLoadedItem(105, StandardizedDataItem.ContentType.EPISODE_VIDEO));
            // Byte-for-byte equality shows that the decrypted copy restores the original media
            // exactly.
            assertArrayEquals(Files.readAllBytes(EPISODE.toPath()), Files.readAllBytes(decrypted.toPath()));
            // The caption button shows because the download also saved a caption file.
            assertEquals(View.VISIBLE, player.findViewById(R.id.closed_caption_button).getVisibility());
        }
    }

    /** Logs in as Ann through the login drawer. */
    private static void logIn(AppRun app) throws Exception {
        app.logIn("ann@example.com", "pizza-ann");
        app.waitForLogIn();
    }

    /** The close button the Saved tab shows on a row, or null with no row. */
    private static View savedCloseButton(AppRun app) {
        // AppRun.find returns only shown views, so rows on pages of the pager that are not shown
        // are ignored.
        return AppRun.find(app.activity.findViewById(R.id.profile_pager), R.id.close_button);
    }

    /** Pulls the login drawer open by its handle, the title bar. */
    private static void openDrawer(AppRun app) {
        View drawer = app.activity.findViewById(R.id.login_drawer);
        View handle = app.activity.findViewById(R.id.title_bar);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Press at the handle's centre, move halfway up, release at the top, over one second, as a
        // pull upward.
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, 0, 0));
        // A second of looper time lets the drawer's animation finish before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Downloads Sock Opera's episode 105 from its row, through the confirmation. */
    private static void download(AppRun app) throws Exception {
        expand(app, 0);
        tapRightEdge(app, episodeRow(app, 0, 0));
        confirm(app, R.string.confirm_non_wifi_download);
        // Robolectric only records a started service without running it, so the service is run
        // here by hand.
        runDownloadService(app);
        app.waitFor("the download", () -> RegistryPersistentDeviceState.getInstance().isDownloaded(105));
    }

    private static void deleteFromRow(AppRun app) throws Exception {
        tapRightEdge(app, episodeRow(app, 0, 0));
        episodeRow(app, 0, 0).findViewById(R.id.delete_cancel_button).performClick();
        // A condition that always holds makes waitFor idle the main looper once, so the work the
        // delete posted runs before the next check.
        app.waitFor("the row", () -> true);
    }

    /** Runs the download service with the intent the download queue started it with, to its end. */
    private static void runDownloadService(AppRun app) throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedService removes the intent it returns; the lambda stores it in a
        // one-element array because a lambda can only write through an effectively final
        // reference.
        app.waitFor("the download service started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // startCommand passes flags 0 and start id 1; the wait below then polls until the service
        // stops itself.
        VideoDownloadService service = Robolectric.buildIntentService(VideoDownloadService.class, started[0]).create().startCommand(0, 1).get();
        app.waitFor("the download service done", () -> shadowOf(service).isStoppedBySelf());
        app.waitFor("its broadcasts", () -> true);
    }

    /** The row of the show, scrolled into view. */
    private static View showRow(AppRun app, int show) throws Exception {
        // The adapter position counts the list's headers first, so the show index is offset by
        // them before scrolling.
        app.showsList().setSelection(app.showsList().getHeaderViewsCount() + show);
        app.waitFor("show " + show, () -> rowOnScreen(app, show) != null);
        return rowOnScreen(app, show);
    }

    private static View rowOnScreen(AppRun app, int show) {
        ListView list = app.showsList();
        // Turns the adapter position into a child index by subtracting the first visible position:
        // with one header, show 2 and first visible position 2, the child index is 1; getChildAt
        // gives null when the row is not laid out.
        return list.getChildAt(list.getHeaderViewsCount() + show - list.getFirstVisiblePosition());
    }

    private static void expand(AppRun app, int show) throws Exception {
        // Clicking the show's image opens its episode list inside the row, which the wait looks
        // for.
        showRow(app, show).findViewById(R.id.video_image).performClick();
        app.waitFor("the episodes", () -> rowOnScreen(app, show) != null && rowOnScreen(app, show).findViewById(R.id.episode_list) != null);
    }

    private static ListItemEpisode episodeRow(AppRun app, int show, int episode) throws Exception {
        // The episode index is a child index of the nested episode list, so that episode's row
        // must be laid out.
        return (ListItemEpisode) ((ListView) showRow(app, show).findViewById(R.id.episode_list)).getChildAt(episode);
    }

    private static int downloadIcon(AppRun app) throws Exception {
        // The icon is identified by the resource id its drawable was created from, which the
        // shadow records.
        return shadowOf(((ImageView) episodeRow(app, 0, 0).findViewById(R.id.download_button)).getDrawable()).getCreatedFromResId();
    }

    /** A tap at the right edge of an episode row, where its download icon is. */
    private static void tapRightEdge(AppRun app, ListItemEpisode row) {
        // Two pixels inside the sliding layout's right edge.
        tap(app, row, row.findViewById(R.id.sliding_layout).getWidth() - 2);
    }

    private static void tap(AppRun app, ListItemEpisode row, float x) {
        View sliding = row.findViewById(R.id.sliding_layout);
        long now = SystemClock.uptimeMillis();
        // DOWN and UP 50 ms apart at the same point, 5 pixels from the top, make a short tap
        // rather than a drag or long press.
        sliding.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        sliding.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        // Half a second of looper time lets the tap's click handlers and any row animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Presses the positive button of the dialog showing the message. */
    private static void confirm(AppRun app, int message) throws Exception {
        // Waits until the latest showing alert has exactly this message, so that a dialog left
        // from an earlier step is not confirmed instead.
        app.waitFor("the dialog " + app.activity.getString(message), () -> message(ShadowAlertDialog.getLatestAlertDialog())
                .equals(app.activity.getString(message)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps a later confirm from matching this same dialog.
        app.waitFor("the dialog closed", () -> !dialog.isShowing());
    }

    private static String message(AlertDialog dialog) {
        // An absent or dismissed dialog yields an empty string, so the waits in confirm and the
        // refusal check keep polling.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(View popup) {
        // The popup's text is read from its view with the toast_text id.
        return ((TextView) popup.findViewById(R.id.toast_text)).getText().toString();
    }
}
