/*
 * Drives the launcher activity through AppRun against the stub server and checks the four feed
 * pages. The checks cover pull-to-reload, failure and retry, paging, sorting, the shows' episodes
 * and unseen badges, likes, comments, posts, the cache's paired rows and the friends filter. Most
 * tests open a page through open, which taps its nav button and waits until the adapter has items
 * and is not loading, then read rows through row, which scrolls the wanted position into view.
 * onServer and post read and write server state over HTTP, and tap and drag feed views synthesized
 * MotionEvents. Tests that need a user call AppRun.logInAsReturningUser before launch, and open
 * waits for that log-in.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataCacheItemPair;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.SlidingDrawer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.StubServer;

/** The feed pages' jobs, from the launcher activity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedPagesTest {
    /**
     * Page indexes, used both into AppRun.NAV_BUTTONS and into the pager adapter's
     * fragmentsByPosition.
     */
    private static final int SHOWS = 0, SHORTS = 1, GIFS = 2, CACHE = 3;
    /**
     * Sent as the UID form field when tests post to the cache directly.
     */
    private static final String BOB = "3c9e77d0";

    @Test
    public void pullingAListDownReloadsIt() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment cache = open(app, CACHE);
            // Posted after the page has loaded, so the message can only appear if the pull below
            // reloads the list.
            post("cache_comment", "UID=" + BOB + "&media_type=cache_comment&comment=Fresh+socks");
            // A positive dy drags down from the list's upper part, which is the pull-to-reload
            // gesture.
            drag(app, cache.getListView(), 400);
            app.waitFor("the reload", () -> loaded(cache));
            // The new post is expected in the first row, which in the cache list is a plain
            // TextView.
            assertEquals("Fresh socks", ((TextView) row(app, cache, 0)).getText().toString());
        }
    }

    @Test
    public void aFailedListShowsTheMessageAndATapReloadsItWhileTheLoadingIndicatorShows() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment shows = open(app, SHOWS);
            // With the server stopped, the reload from the pull fails and leaves the list empty.
            StubServer.stop();
            drag(app, shows.getListView(), 400);
            // Failure shows as an empty adapter that has stopped loading; loaded cannot be used,
            // since it demands items.
            app.waitFor("the failure", () -> count(shows) == 0 && !loading(shows));
            app.settle();
            View message = shows.getView().findViewById(R.id.user_message);
            View loadingView = shows.getView().findViewById(R.id.loading);
            assertTrue(message.isShown());
            assertFalse(loadingView.isShown());

            // Restarted before the tap so the reload it starts succeeds. The indicator must show
            // at once, before any reply.
            StubServer.start();
            message.performClick();
            assertTrue(loadingView.isShown());
            assertFalse(message.isShown());
            // The stub server serves 3 shows.
            app.waitFor("the reload", () -> count(shows) == 3 && !loading(shows));
            app.settle();
            assertFalse(loadingView.isShown());
        }
    }

    @Test
    public void theNextPageLoadsAtTheListsEndAndPagingStopsAtTheLast() throws Exception {
        // Started before launch so the eight extra posts exist before the first cache page is
        // fetched.
        StubServer.start();
        for (int i = 0; i < 8; i++) {
            post("cache_comment", "UID=" + BOB + "&media_type=cache_comment&comment=Post+" + i);
        }
        try (AppRun app = AppRun.launch()) {
            FeedListFragment cache = open(app, CACHE);
            for (int i = 0; i < 6; i++) {
                // A negative dy drags up from the lower part, scrolling toward the end, which asks
                // for the next page; six drags go well past the last one.
                drag(app, cache.getListView(), -300);
                app.waitFor("a page", () -> !loading(cache));
            }
            // 13 items from two pages, each once; the next page starts after the items fetched, and
            // the empty third page ends the requests however far the list is scrolled after it.
            List<Integer> ids = cacheIds(cache);
            // Comparing the set size with the list size catches a page appended twice.
            assertEquals(ids.toString(), 13, new HashSet<Integer>(ids).size());
            assertEquals(ids.toString(), 13, ids.size());
            // The second offset is the count fetched so far, not a page number, and one request
            // per page shows the later drags asked for nothing more.
            assertEquals(Arrays.asList("offset=0", "offset=10", "offset=13"), cacheRequestOffsets());
        }
    }

    @Test
    public void sortingByPopularityAndByDateReloadsFromTheStart() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment gifs = open(app, GIFS);
            // Scrolling to the last row reaches the list's end; the wait lets any load that starts
            // there finish before sorting.
            row(app, gifs, 2);
            app.waitFor("the end of the list", () -> !loading(gifs));
            View page = gifs.getView();
            page.findViewById(R.id.button_toggle_menu).performClick();
            assertTrue(page.findViewById(R.id.button_sort_popular).isShown());
            page.findViewById(R.id.button_sort_popular).performClick();
            // Choosing a sort closes the menu again.
            assertFalse(page.findViewById(R.id.button_sort_popular).isShown());
            app.waitFor("the popular gifs", () -> loaded(gifs));
            // Each sort comes back as a fresh first page, so the list is replaced rather than
            // added to; date order matches the page's first load.
            assertEquals(Arrays.asList(301, 303, 302), itemIds(gifs));

            page.findViewById(R.id.button_toggle_menu).performClick();
            page.findViewById(R.id.button_sort_date).performClick();
            app.waitFor("the latest gifs", () -> loaded(gifs));
            assertEquals(Arrays.asList(302, 301, 303), itemIds(gifs));
        }
    }

    @Test
    public void theShowsPageShowsEachShowWithItsNewestEpisodesImageAndUnseenCount() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment shows = open(app, SHOWS);
            // Titles are drawn with a space on each side.
            assertEquals(" Sock Opera ", text(row(app, shows, 0), R.id.video_title));
            // The badge counts the show's episodes the current user has not seen.
            assertEquals("1 NEW", text(row(app, shows, 0), R.id.new_tag));
            View pizzaPatrol = row(app, shows, 2);
            assertEquals(" Pizza Patrol ", text(pizzaPatrol, R.id.video_title));
            assertEquals("2 NEW", text(pizzaPatrol, R.id.new_tag));
            // assertSame checks the row holds the cached bitmap instance for the newest episode's
            // image, not an equal copy.
            app.waitFor("the image", () -> BitmapCache.get(media("yellow.png")) != null);
            app.settle();
            assertSame(BitmapCache.get(media("yellow.png")), image(row(app, shows, 2)));
        }
    }

    @Test
    public void aShowExpandsToItsEpisodesAChosenEpisodeStartsFromZeroAndCollapsingMarksThemSeen() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment shows = open(app, SHOWS);
            // Tapping the image expands the row into its episode list, with the first episode
            // selected.
            row(app, shows, 1).findViewById(R.id.video_image).performClick();
            app.settle();
            ListView episodes = (ListView) row(app, shows, 1).findViewById(R.id.episode_list);
            EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) episodes.getAdapter();
            assertEquals("Dust Bunnies", text(episodes.getChildAt(0), R.id.episode_name));
            assertEquals("Crater Mop", text(episodes.getChildAt(1), R.id.episode_name));
            assertEquals(0, episodeAdapter.getSelectedPosition());

            // Crater Mop (103) was watched to 5 s before; chosen, it starts again from 0.
            TemporalVideoData videoData = TemporalVideoData.getInstance();
            TemporalVideoData.AssociatedListViewId showsList = TemporalVideoData.AssociatedListViewId.SHOWS_LIST_ID;
            // A saved position of 5000 ms for episode 103 in the shows list, so the click below
            // can be seen to reset it.
            videoData.setVideoTime(showsList, StandardizedDataItem.ContentType.EPISODE_VIDEO, 103, 5000);
            episodes.getChildAt(1).performClick();
            app.waitFor("the episode's image", () -> BitmapCache.get(media("blue.png")) != null);
            app.settle();
            assertEquals(1, episodeAdapter.getSelectedPosition());
            assertEquals(0, videoData.getVideoTime(showsList, StandardizedDataItem.ContentType.EPISODE_VIDEO, 103));
            // The row's image switches to the chosen episode's picture.
            assertSame(BitmapCache.get(media("blue.png")), image(row(app, shows, 1)));

            // Collapsing removes the episode list, hides the badge and marks both listed episodes,
            // 103 and 104, seen.
            row(app, shows, 1).findViewById(R.id.expansion_button).performClick();
            app.settle();
            assertNull(row(app, shows, 1).findViewById(R.id.episode_list));
            assertFalse(row(app, shows, 1).findViewById(R.id.new_tag).isShown());
            assertTrue(FoxAdhdUtils.getUserState().hasSeenEpisode(103) && FoxAdhdUtils.getUserState().hasSeenEpisode(104));

            // Ann, who has seen neither, logs in: the badge is drawn for her, as the list stands.
            app.logIn("ann@example.com", "pizza-ann");
            app.waitForLogIn();
            app.settle();
            // On log-in the badge is recounted against the new user's seen episodes without
            // reloading the list.
            assertEquals("2 NEW", text(row(app, shows, 1), R.id.new_tag));
            assertTrue(row(app, shows, 1).findViewById(R.id.new_tag).isShown());
        }
    }

    @Test
    public void theShortsAndGifsPagesListTheirItems() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment shorts = open(app, SHORTS);
            // Ids in the order the server returns them.
            assertEquals(Arrays.asList(202, 203, 201), itemIds(shorts));
            assertEquals(" Slice Rescue ", text(row(app, shorts, 2), R.id.video_title));
            FeedListFragment gifs = open(app, GIFS);
            assertEquals(Arrays.asList(302, 301, 303), itemIds(gifs));
            assertEquals("Moon mop", text(row(app, gifs, 0), R.id.gif_description));
            // Like counts are shown as "N likes".
            assertEquals("2 likes", text(row(app, gifs, 0), R.id.likes));
        }
    }

    @Test
    public void theShortsReloadWhileTheirImagesAreOnTheirWay() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment shorts = open(app, SHORTS);
            // Reloads while the images are still loading; the wait checks the list still ends up
            // with its 3 shorts.
            AppRun.reloadWhileItsImagesLoad(shorts);
            app.waitFor("the shorts again", () -> count(shorts) == 3);
        }
    }

    @Test
    public void loggedOutALikeOrAPostAsksForALoginWhoseTapOpensTheDrawer() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment gifs = open(app, GIFS);
            // Logged out, the like is refused: the count stays at 2 and a popup asks for a log-in.
            row(app, gifs, 0).findViewById(R.id.like_button).performClick();
            assertEquals("2 likes", text(row(app, gifs, 0), R.id.likes));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(app.activity.getString(R.string.login_first_like), text(popup.getContentView(), R.id.toast_text));
            // Tapping the popup opens the login drawer.
            popup.getContentView().performClick();
            app.settle();
            SlidingDrawer drawer = (SlidingDrawer) app.activity.findViewById(R.id.login_drawer);
            assertTrue(drawer.isOpened());
            drawer.close();

            View cache = open(app, CACHE).getView();
            // The friends filter stays hidden with no user logged in.
            assertFalse(cache.findViewById(R.id.button_show_friends).isShown());
            cache.findViewById(R.id.button_toggle_menu).performClick();
            cache.findViewById(R.id.button_post_comment).performClick();
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(app.activity.getString(R.string.login_first_comment), text(popup.getContentView(), R.id.toast_text));
            // No comment dialog opens while logged out.
            assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog"));
        }
    }

    @Test
    public void aLikeAnUnlikeAndADoubleTapChangeTheLikesOnScreenAndOnTheServer() throws Exception {
        // false: the returning user is not linked to Facebook; the friends test passes true.
        AppRun.logInAsReturningUser(false);
        try (AppRun app = AppRun.launch()) {
            FeedListFragment gifs = open(app, GIFS);
            View moonMop = row(app, gifs, 0);
            moonMop.findViewById(R.id.like_button).performClick();
            // The count and the selected state change at once, before the server answers; the wait
            // then checks the server caught up.
            assertEquals("3 likes", text(moonMop, R.id.likes));
            assertTrue(moonMop.findViewById(R.id.like_button).isSelected());
            app.waitFor("the like", () -> "3".equals(onServer("gifs", 302, "likes")));

            moonMop.findViewById(R.id.like_button).performClick();
            assertEquals("2 likes", text(moonMop, R.id.likes));
            app.waitFor("the unlike", () -> "2".equals(onServer("gifs", 302, "likes")));

            View gif = moonMop.findViewById(R.id.gif_webview);
            // Two taps 100 ms apart form a double tap, which likes the gif again: 2 becomes 3.
            tap(gif, 0);
            tap(gif, 100);
            assertEquals("3 likes", text(moonMop, R.id.likes));
        }
    }

    @Test
    public void aCommentIsPostedAndShownUnderTheGif() throws Exception {
        AppRun.logInAsReturningUser(false);
        try (AppRun app = AppRun.launch()) {
            FeedListFragment gifs = open(app, GIFS);
            row(app, gifs, 0).findViewById(R.id.comment_button).performClick();
            app.settle();
            // Found by its fragment tag; the dialog's views live in the dialog's own window, not
            // the activity's.
            CommentDialogFragment dialog = (CommentDialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog");
            View dialogView = dialog.getDialog().getWindow().getDecorView();
            ((TextView) dialogView.findViewById(R.id.share_input)).setText("Nice mop");
            dialogView.findViewById(R.id.submit_button).performClick();
            app.waitFor("the comment", () -> app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog") == null);
            // Comments are shown as "author: text".
            assertEquals("Ann: Nice mop", text(row(app, gifs, 0), R.id.comments));
            // The server keeps the comment form-encoded, so the space arrives as +.
            assertTrue(onServer("gifs", 302, "comments").contains("\"author\":\"Ann\",\"user_id\":1,\"user_avatar_id\":2,\"comment\":\"Nice+mop\""));
        }
    }

    @Test
    public void theCacheShowsGifsTwoToARowAndMessagesOnColouredRows() throws Exception {
        try (AppRun app = AppRun.launch()) {
            FeedListFragment cache = open(app, CACHE);
            // A cache row can hold two gifs; row 3 holds 402 then 401, so it has a second web
            // view.
            StandardizedDataCacheItemPair pair = (StandardizedDataCacheItemPair) cache.getListAdapter().getItem(3);
            assertEquals(Arrays.asList(402, 401), Arrays.asList(pair.item1.id, pair.item2.id));
            assertNotNull(row(app, cache, 3).findViewById(R.id.webview2));
            // Even rows are blue, odd rows that divide by 3 green.
            assertEquals(colour(R.color.cache_message_blue), background(row(app, cache, 0)));
            View page = cache.getView();
            page.findViewById(R.id.button_toggle_menu).performClick();
            // Popular order puts a message at row 3, which is odd and divisible by 3, so it must
            // be green.
            page.findViewById(R.id.button_sort_popular).performClick();
            app.waitFor("the popular cache", () -> loaded(cache));
            app.settle();
            assertEquals(colour(R.color.cache_message_green), background(row(app, cache, 3)));
        }
    }

    @Test
    public void aTappedCacheGifExpandsToItsDetailWithLikeCommentAndShare() throws Exception {
        AppRun.logInAsReturningUser(false);
        try (AppRun app = AppRun.launch()) {
            FeedListFragment cache = open(app, CACHE);
            // The second gif of row 3's pair.
            View gif = row(app, cache, 3).findViewById(R.id.webview2);
            tap(gif, 0);
            app.settle();
            View detail = row(app, cache, 3);
            // After the tap the row is replaced by a detail view.
            assertTrue(detail instanceof WidgetDetailGif);
            assertTrue(detail.findViewById(R.id.comment_button).isShown() && detail.findViewById(R.id.share_button).isShown());
            // The stub gives this gif 6 likes; a like adds one.
            assertEquals("6 likes", text(detail, R.id.likes));
            detail.findViewById(R.id.like_button).performClick();
            assertEquals("7 likes", text(detail, R.id.likes));
        }
    }

    @Test
    public void aFacebookLinkedUserFiltersTheCacheToFriendsAndBackToAll() throws Exception {
        AppRun.logInAsReturningUser(true);
        try (AppRun app = AppRun.launch()) {
            FeedListFragment cache = open(app, CACHE);
            View friends = cache.getView().findViewById(R.id.button_show_friends);
            assertTrue(friends.isShown());
            friends.performClick();
            app.waitFor("the friends' posts", () -> loaded(cache));
            // Only the friends' posts, 403 and 402, newest first; show all brings back all five.
            assertEquals(Arrays.asList(403, 402), cacheIds(cache));
            cache.getView().findViewById(R.id.button_show_all).performClick();
            app.waitFor("all posts", () -> loaded(cache));
            assertEquals(Arrays.asList(405, 404, 403, 402, 401), cacheIds(cache));
        }
    }

    @Test
    public void aMessagePostedToTheCacheReachesTheServer() throws Exception {
        AppRun.logInAsReturningUser(false);
        try (AppRun app = AppRun.launch()) {
            View page = open(app, CACHE).getView();
            page.findViewById(R.id.button_toggle_menu).performClick();
            page.findViewById(R.id.button_post_comment).performClick();
            app.settle();
            CommentDialogFragment dialog = (CommentDialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog");
            View dialogView = dialog.getDialog().getWindow().getDecorView();
            ((TextView) dialogView.findViewById(R.id.share_input)).setText("Socks are hats");
            dialogView.findViewById(R.id.submit_button).performClick();
            app.settle();
            assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("comment_dialog"));
            // The first post is looked up as id 1000 and the second as 1001. The field is JSON
            // text, hence the quotes and the form-encoded +.
            app.waitFor("the post", () -> "\"Socks+are+hats\"".equals(onServer("cache", 1000, "text")));

            // A dialog left open while the screen is recreated posts from the new screen.
            page.findViewById(R.id.button_toggle_menu).performClick();
            page.findViewById(R.id.button_post_comment).performClick();
            app.settle();
            // recreate destroys and rebuilds the activity; the restored dialog is looked up again
            // by tag in the new fragment manager.
            FragmentManager fragments = app.controller.recreate().get().getSupportFragmentManager();
            dialogView = ((CommentDialogFragment) fragments.findFragmentByTag("comment_dialog")).getDialog().getWindow().getDecorView();
            ((TextView) dialogView.findViewById(R.id.share_input)).setText("Hats are socks");
            dialogView.findViewById(R.id.submit_button).performClick();
            // Idling the main looper runs the dismissal before the tag is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(fragments.findFragmentByTag("comment_dialog"));
            app.waitFor("the second post", () -> "\"Hats+are+socks\"".equals(onServer("cache", 1001, "text")));
        }
    }

    @Test
    public void anUnlikeNeverTakesTheCountBelowZero() throws Exception {
        try (AppRun app = AppRun.launch()) {
            StandardizedDataItem item = new StandardizedDataItem();
            item.contentType = StandardizedDataItem.ContentType.GIF;
            // A handler built with only an activity is enough to call setLiked; unliking an item
            // at 0 likes must leave 0.
            new ItemActionHandler(app.activity, null, null, null).setLiked(item, false);
            assertEquals(0, item.likes);
        }
    }

    /** Taps the page's nav button and waits for its first page; a stored log-in is waited for first. */
    private static FeedListFragment open(final AppRun app, final int page) throws Exception {
        // The shows are waited for first, whichever page is asked for.
        app.waitForShows();
        if (UserSession.getInstance().hasCredentials()) {
            app.waitForLogIn();
        }
        app.activity.findViewById(AppRun.NAV_BUTTONS[page]).performClick();
        ViewPager pager = (ViewPager) app.activity.findViewById(R.id.primary_content);
        // The fragment comes from the adapter's own position map, not from the pager's child
        // views.
        final FeedListFragment fragment = (FeedListFragment) ((FeedPagerAdapter) pager.getAdapter()).fragmentsByPosition.get(page);
        app.waitFor("the page", () -> loaded(fragment));
        app.settle();
        return fragment;
    }

    private static int count(FeedListFragment page) {
        return page.getListAdapter().getCount();
    }

    private static boolean loaded(FeedListFragment page) {
        // Loaded needs items and no running load, so an empty result never counts as loaded.
        return count(page) > 0 && !loading(page);
    }

    private static boolean loading(FeedListFragment page) {
        return ((AbstractContentList) page.getListAdapter()).isLoading();
    }

    /** The offsets of the cache pages the app requested, from its log of the URLs it fetches. */
    private static List<String> cacheRequestOffsets() {
        List<String> offsets = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ContentServiceManagement.class.getName())) {
            if (item.msg.contains("/cache?")) {
                // Keeps the message from "offset=" to its end, such as "offset=10".
                offsets.add(item.msg.substring(item.msg.indexOf("offset=")));
            }
        }
        return offsets;
    }

    private static List<Integer> itemIds(FeedListFragment page) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < count(page); i++) {
            ids.add(((StandardizedDataItem) page.getListAdapter().getItem(i)).id);
        }
        return ids;
    }

    private static List<Integer> cacheIds(FeedListFragment cache) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < count(cache); i++) {
            // Each cache row holds one or two items; item2 is null when the row has one.
            StandardizedDataCacheItemPair pair = (StandardizedDataCacheItemPair) cache.getListAdapter().getItem(i);
            ids.add(pair.item1.id);
            if (pair.item2 != null) {
                ids.add(pair.item2.id);
            }
        }
        return ids;
    }

    /** The row view at the adapter position, scrolled to. */
    private static View row(AppRun app, FeedListFragment page, int position) throws Exception {
        ListView list = page.getListView();
        // Positions exclude header views, while the visible range counts them, hence the
        // subtraction before comparing.
        if (position < list.getFirstVisiblePosition() - list.getHeaderViewsCount()
                || position > list.getLastVisiblePosition() - list.getHeaderViewsCount()) {
            list.smoothScrollToPosition(position + list.getHeaderViewsCount());
            app.settle();
        }
        // Child index = position + headers − first visible: position 3 with one header and first
        // visible 2 gives child 2.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View marquee) {
        return ((BitmapDrawable) ((ImageView) marquee.findViewById(R.id.video_image)).getDrawable()).getBitmap();
    }

    private static int background(View messageRow) {
        Spanned text = (Spanned) ((TextView) messageRow).getText();
        // Message rows colour their text with a BackgroundColorSpan, and the first span gives the
        // colour.
        return text.getSpans(0, text.length(), BackgroundColorSpan.class)[0].getBackgroundColor();
    }

    private static int colour(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /**
     * A tap straight on the view: web views get no size in Robolectric, so the window cannot route
     * touches to them.
     */
    private static void tap(View view, long afterMs) {
        // afterMs shifts the event times so taps can be spaced, as in the double tap.
        long down = SystemClock.uptimeMillis() + afterMs;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Drags a finger over the list by dy pixels, down from its upper part or up from its lower part, in ten moves. */
    private static void drag(AppRun app, ListView list, int dy) throws Exception {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        // A downward drag starts a quarter of the way down and an upward one three quarters down,
        // leaving room for the move: height 800 and dy 400 run from 200 to 600.
        float y = at[1] + list.getHeight() * (dy > 0 ? 0.25f : 0.75f);
        // Sent to the decor view so the window routes the touches to the list as a real finger's
        // would.
        View window = app.activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move adds a tenth of dy, 50 ms apart: dy 400 steps by 40 px.
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 550, MotionEvent.ACTION_UP, x, y + dy, 0));
        app.settle();
    }

    private static String media(String name) {
        return RuntimeEnvironment.getApplication().getString(R.string.url_base) + "media/" + name;
    }

    /** The field of the item in the server's list, as JSON text, or null. */
    private static String onServer(String list, int id, String field) {
        try {
            // Asks for up to 100 items so the wanted one is on the first page; the array sits
            // under a key named like the list.
            for (JsonNode item : new ObjectMapper().readTree(new URL(RuntimeEnvironment.getApplication().getString(R.string.url_base) + list + "?limit=100")).get(list)) {
                if (item.get("id").asInt() == id) {
                    // String.valueOf gives the node's JSON text, with quotes for strings, or
                    // "null" when the field is absent.
                    return String.valueOf(item.get(field));
                }
            }
        } catch (Exception e) {
            // Wrapped as an assertion error because the waiting lambdas cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
        return null;
    }

    private static void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.url_base) + path).openConnection();
        // setDoOutput makes the request a POST carrying the form body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream body = connection.getOutputStream()) {
            body.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request and checks the server accepted it.
        assertEquals(200, connection.getResponseCode());
    }
}
