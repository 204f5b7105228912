/*
 * Drives the app under Robolectric to check the profile screen of a logged-in user. Each test
 * opens `AppRun` instances in try-with-resources, signs in through the drawer, taps views and
 * polls with `waitFor` until a view or `UserSession` condition holds. `startAgain` re-runs the
 * application's `onCreate` between runs, so a second `AppRun` sees the state a new process would.
 * The helpers find a tab's `ListFragment` among the activity's fragments, count its rows and check
 * which tab button is selected. `pullToRefreshUntil` repeats a synthetic pull-down gesture until a
 * list reaches an expected size. The `UserSession` and `RegistryPersistentDeviceState` singletons
 * carry state from one run to the next within a test.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.json.DataFavorites;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizeMapper;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.valroto.android.foxadhd.data.json.StandardizedDataSerial;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The logged-in user's jobs: the session kept across starts and the profile's tabs. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void theSessionIsKeptAcrossStartsAndItsProfileRefreshed() throws Exception {
        // The first run only signs in; what it leaves behind is checked after `startAgain`,
        // through the `UserSession` singleton the JVM keeps.
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            // Ann's Facebook sign-in renames her "Ann Lee" on the server, until it starts again.
            app.activity.findViewById(R.id.login_facebook_btn).performClick();
            app.waitForProfile("Ann Lee");
        }
        startAgain();
        // Before any activity launches, the session restored by `onCreate` still holds the
        // two-word name from the first run.
        assertTrue(UserSession.getInstance().isProfileLoaded());
        assertEquals("Ann Lee", UserSession.getInstance().getDisplayName());
        try (AppRun app = AppRun.launch()) {
            // The refresh happens asynchronously after launch, so this polls until the stored name
            // becomes the short one rather than asserting at once.
            app.waitFor("the refreshed profile", () -> "Ann".equals(UserSession.getInstance().getDisplayName()));
            assertTrue(UserSession.getInstance().isFbLinked());
            app.openDrawer(R.id.username);
            assertTrue(app.shown(R.id.username));
        }
    }

    @Test
    public void theTabsShowThePostsAndLikesOfTheUserAndFollowTheFeeds() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            app.logIn("bob@example.com", "pizza-bob");
            app.waitForProfile("Bob");
            // A fresh log-in lands on page 0 with only the posts button selected.
            assertTabs(app, 0, R.id.button_show_posts);
            // `count` gives -1 until the adapter exists, so waiting for exactly 2 also waits for
            // the load to finish.
            app.waitFor("Bob's posts", () -> count(app, ContributionsFragment.class) == 2);
            app.activity.findViewById(R.id.button_show_likes).performClick();
            assertTabs(app, 1, R.id.button_show_likes);
            app.waitFor("Bob's like", () -> count(app, FavoritesFragment.class) == 1);
            ((ViewPager) app.activity.findViewById(R.id.profile_pager)).setCurrentItem(2);
            assertTabs(app, 2, R.id.button_show_saved);
            ((ViewPager) app.activity.findViewById(R.id.profile_pager)).setCurrentItem(1);

            app.activity.findViewById(R.id.button_gif).performClick();
            // `find` returns null until a row with a like button has been laid out, so this polls
            // for it before the click.
            app.waitFor("a GIF's like button", () -> AppRun.find(app.activity.findViewById(R.id.primary_content), R.id.like_button) != null);
            AppRun.find(app.activity.findViewById(R.id.primary_content), R.id.like_button).performClick();
            // The comment is posted from the cache page's own menu, opened with its toggle button.
            app.activity.findViewById(R.id.button_cache).performClick();
            View cache = tab(app, CacheListFragment.class).getView();
            cache.findViewById(R.id.button_toggle_menu).performClick();
            cache.findViewById(R.id.button_post_comment).performClick();
            // The comment dialog is added by tag asynchronously, so its view is only read once the
            // fragment manager has it.
            app.waitFor("the comment dialog", () -> app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog") != null);
            View dialog = app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog").getView();
            ((EditText) dialog.findViewById(R.id.share_input)).setText("Socks are hats.");
            dialog.findViewById(R.id.submit_button).performClick();

            // Neither the like nor the comment waits for its answer, so each list is refreshed
            // until it gains one item: likes go from 1 to 2 and posts from 2 to 3.
            pullToRefreshUntil(app, FavoritesFragment.class, 2);
            app.activity.findViewById(R.id.button_show_posts).performClick();
            pullToRefreshUntil(app, ContributionsFragment.class, 3);
        }
    }

    @Test
    public void theSavedTabListsTheDeviceRegistrysVideos() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            // Positions in a `HeaderViewListAdapter` include header rows, so the wrapped adapter
            // is used to make item 0 the first show itself.
            ListAdapter shows = ((HeaderViewListAdapter) app.showsList().getAdapter()).getWrappedAdapter();
            StandardizedDataItem episode = ((StandardizedDataSerial) shows.getItem(0)).episodes.get(0);
            // The first show's first episode is recorded as saved under a local path, so it must
            // outlive the `startAgain` below.
            RegistryPersistentDeviceState.getInstance().addSavedVideo(episode, "/nowhere/episode.mp4", null, null, false);
        }
        startAgain();
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            app.logIn("ann@example.com", "pizza-ann");
            app.waitForProfile("Ann");
            app.activity.findViewById(R.id.button_show_saved).performClick();
            app.waitFor("the saved episode", () -> count(app, SavedListFragment.class) == 1);
            // A video saved and one removed while the saved episode plays leave it playing; at its end the row is a marquee again.
            View saved = tab(app, SavedListFragment.class).getView();
            // Looks the player up again on every call, so it is false until the row holds a player
            // view.
            AppRun.Condition playing = () -> AppRun.find(saved, R.id.video_holder) != null && ((WidgetVideoPlayerView) AppRun.find(saved, R.id.video_holder)).isPlaying();
            // Registering a 60000 ms duration for this path gives the shadow media player media
            // info for the source, which it needs before it will prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/nowhere/episode.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
            AppRun.find(saved, R.id.video_image).performClick();
            app.waitFor("the saved episode playing", playing);
            StandardizedDataItem aShort = AppRun.aShort();
            RegistryPersistentDeviceState.getInstance().addSavedVideo(aShort, "/nowhere/short.mp4", null, null, false);
            RegistryPersistentDeviceState.getInstance().removeSavedVideo(aShort.id);
            // Runs the main looper's pending tasks, so any list update caused by the add and
            // remove has happened before playback is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(playing.holds());
            // Advancing 61 s of shadow time passes the 60 s duration registered above, so playback
            // completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            app.waitFor("the saved episode's marquee", () -> AppRun.find(saved, R.id.close_button) != null);
            AppRun.find(app.activity.findViewById(R.id.profile_pager), R.id.close_button).performClick();
            app.waitFor("the delete dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Confirming the dialog deletes the saved episode, which empties the list.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            app.waitFor("the empty list", () -> count(app, SavedListFragment.class) == 0);
        }
        // Reloading from storage checks that the deletion was persisted, not just dropped from
        // memory.
        RegistryPersistentDeviceState.getInstance().load(RuntimeEnvironment.getApplication());
        assertEquals(0, RegistryPersistentDeviceState.getInstance().getSavedVideos().size());
    }

    @Test
    public void theLikesReloadWhileTheirImagesAreOnTheirWay() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            app.logIn("ann@example.com", "pizza-ann");
            app.waitForProfile("Ann");
            app.activity.findViewById(R.id.button_show_likes).performClick();
            // Waiting for all 4 likes before the reload sets the count the list must return to.
            app.waitFor("Ann's likes", () -> count(app, FavoritesFragment.class) == 4);
            // The reload runs while row images are still loading; the same 4 rows afterwards means
            // nothing was lost or duplicated.
            AppRun.reloadWhileItsImagesLoad(tab(app, FavoritesFragment.class));
            app.waitFor("the likes again", () -> count(app, FavoritesFragment.class) == 4);
            // A like whose text comes as null, as the likes task reads it, is listed without a message.
            assertNull(StandardizeMapper.map(new ObjectMapper().readValue(
                    "{\"favorites\":[{\"id\":402,\"itemType\":\"cache_gif\",\"text\":null}]}", DataFavorites.class)).get(0).message);
        }
    }

    /** A new process: the application is created again, as the next AppRun's activity expects. */
    private static void startAgain() {
        ((FoxAdhdApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * Checks the pager's page and that exactly one of the three tab buttons, the given one, is
     * selected.
     */
    private static void assertTabs(AppRun app, int page, int buttonId) {
        assertEquals(page, ((ViewPager) app.activity.findViewById(R.id.profile_pager)).getCurrentItem());
        for (int id : new int[]{R.id.button_show_posts, R.id.button_show_likes, R.id.button_show_saved}) {
            assertEquals(id == buttonId, app.activity.findViewById(id).isSelected());
        }
    }

    /** The items of the tab's list, -1 before it has one. */
    private static int count(AppRun app, Class<? extends ListFragment> tab) {
        ListFragment fragment = tab(app, tab);
        return fragment == null || fragment.getListAdapter() == null ? -1 : fragment.getListAdapter().getCount();
    }

    /**
     * Returns the first added fragment of that class; a fragment the manager still lists but that
     * isn't added is passed over, so `count` treats it as -1.
     */
    private static ListFragment tab(AppRun app, Class<? extends ListFragment> tab) {
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.isAdded()) {
                return (ListFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Pulls the tab's list to refresh it, again each second until it has the items: the like and
     * the post are sent without waiting for their answers.
     */
    private static void pullToRefreshUntil(AppRun app, Class<? extends ListFragment> tab, int items) throws Exception {
        // The one-element array gives the lambda a mutable last-pull time, and starting it at 0
        // makes the first poll pull at once.
        long[] lastPull = {0};
        app.waitFor(items + " items in " + tab.getSimpleName(), () -> {
            // Pulls only when more than a second has passed and the count is still wrong, so
            // frequent polls don't stack gestures on the list.
            if (System.currentTimeMillis() - lastPull[0] > 1000 && count(app, tab) != items) {
                pullToRefresh(app, tab);
                lastPull[0] = System.currentTimeMillis();
            }
            return count(app, tab) == items;
        });
    }

    /** Drags the tab's list down from its top and lets go. */
    private static void pullToRefresh(AppRun app, Class<? extends ListFragment> tab) {
        View list = tab(app, tab).getView().findViewById(R.id.pull_to_refresh);
        // Event times are based on `uptimeMillis`, the clock `MotionEvent` times use.
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Sends 30 moves, 20 px apart from y 20 to 600, each timed y ms after the down, so the
        // last one is at +600 ms.
        for (int y = 20; y <= 600; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifts at +700 ms, after the last move, at the same depth of 600 px.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, 600, 0));
    }
}
