/*
 * Robolectric tests of the main screen. Each test opens the app with AppRun.launch() in
 * try-with-resources, so the run is closed when the test ends, and most wait for the shows first.
 * They then drive the activity with clicks, a fake pager drag, synthetic touch gestures and back
 * presses, and check the views that respond. Every gesture goes through touch, which sends
 * MotionEvents to the window's decor view and reuses one static down time for the whole gesture.
 * Two tests call AppRun.logInAsReturningUser before launch, so the screen starts logged in.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valroto.android.foxadhd.auth.ui.MvpdPickerFragment;
import com.talletec.android.tsllib.SlidingDrawer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's jobs, from the launcher activity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void theNavButtonsSwitchPagesAndTheSelectionFollows() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            // The pages are visited out of order (3, 1, 2, 0), so each click switches away from a
            // page other than its neighbour. After each click, the pager's item and the
            // highlighted nav button must both match.
            for (int page : new int[] { 3, 1, 2, 0 }) {
                app.activity.findViewById(AppRun.NAV_BUTTONS[page]).performClick();
                assertEquals(page, pager(app).getCurrentItem());
                assertSelected(app, page);
            }
        }
    }

    @Test
    public void aSwipeSwitchesThePageAndTheSelectionFollows() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            ViewPager pager = pager(app);
            pager.beginFakeDrag();
            // Dragging left by 70% of the pager's width, for example 700 px on a 1000 px pager,
            // goes more than half a page, so the pager should land on the next page: from 0 to 1.
            pager.fakeDragBy(-pager.getWidth() * 0.7f);
            pager.endFakeDrag();
            app.settle();
            assertEquals(1, pager.getCurrentItem());
            assertSelected(app, 1);
        }
    }

    @Test
    public void theTitleBarSlidesAwayWithAnUpwardDragAndBackWithADownwardOne() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            app.settle();
            View titleBar = app.activity.findViewById(R.id.title_bar);
            // A 150 px upward drag over the shows list must shift the title bar up by its full
            // height. The 150 px downward drag that follows must bring its translation back to 0.
            drag(app, app.showsList(), -150);
            assertEquals(titleBar.getHeight(), titleBar.getTranslationY(), 0);
            drag(app, app.showsList(), 150);
            assertEquals(0, titleBar.getTranslationY(), 0);
        }
    }

    @Test
    public void aLoginRequestOpensTheDrawer() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            // settle runs after the broadcast so the drawer's state is read only after the request
            // has been handled.
            LoginRequestBroadcasts.sendLoginRequest(app.activity);
            app.settle();
            assertTrue(drawer(app).isOpened());
        }
    }

    @Test
    public void aShortPullOpensTheToolsMenuWithFaqTvProviderLogInAndCancel() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            app.settle();
            // The short pull must show the tools menu without opening the login drawer. While
            // logged out, the login/logout button reads "Log in".
            View menu = openToolsMenu(app);
            assertFalse(drawer(app).isOpened());
            assertEquals("Log in", ((TextView) menu.findViewById(R.id.button_gigya_login_logout)).getText().toString());
            menu.findViewById(R.id.button_faq).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue. It must be a VIEW
            // intent whose data is the faq_http_link string.
            Intent faq = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, faq.getAction());
            assertEquals(app.activity.getString(R.string.faq_http_link), faq.getDataString());

            // The menu is reopened before each button. The TV provider list shows up as an
            // MvpdPickerFragment, which the test waits for and then leaves with back.
            openToolsMenu(app).findViewById(R.id.button_provider_list).performClick();
            app.waitFor("the TV provider list", () -> hasFragment(app, MvpdPickerFragment.class));
            app.activity.onBackPressed();

            openToolsMenu(app).findViewById(R.id.button_cancel).performClick();
            app.settle();
            // Cancel must remove the fragment tagged fragment_tool_menu and leave the drawer
            // closed.
            assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("fragment_tool_menu"));
            assertFalse(drawer(app).isOpened());

            // While logged out, the Log in button opens the login drawer instead.
            openToolsMenu(app).findViewById(R.id.button_gigya_login_logout).performClick();
            app.settle();
            assertTrue(drawer(app).isOpened());
        }
    }

    @Test
    public void resumingRefreshesTheProfileIntoTheTitleBarAndStartsTheDownloadQueue() throws Exception {
        // This is called before launch, so the session already exists when the activity first
        // comes up.
        AppRun.logInAsReturningUser(false);
        try (AppRun app = AppRun.launch()) {
            app.waitForLogIn();
            app.settle();
            // A selected title bar marks a loaded profile. theToolsMenuLogsOut checks that it goes
            // back to unselected after logging out.
            assertTrue(app.activity.findViewById(R.id.title_bar).isSelected());
            assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("download_manager"));
        }
    }

    @Test
    public void theToolsMenuLogsOut() throws Exception {
        AppRun.logInAsReturningUser(false);
        try (AppRun app = AppRun.launch()) {
            app.waitForLogIn();
            app.settle();
            View menu = openToolsMenu(app);
            assertEquals("Log out", ((TextView) menu.findViewById(R.id.button_gigya_login_logout)).getText().toString());
            menu.findViewById(R.id.button_gigya_login_logout).performClick();
            app.settle();
            // Logging out must clear the profile held by the UserSession singleton and unselect
            // the title bar.
            assertFalse(UserSession.getInstance().isProfileLoaded());
            assertFalse(app.activity.findViewById(R.id.title_bar).isSelected());
        }
    }

    @Test
    public void backClosesTheDrawerThenTheApp() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            drawer(app).open();
            // The first back press only closes the open drawer. The second one finishes the
            // activity.
            app.activity.onBackPressed();
            assertFalse(drawer(app).isOpened());
            assertFalse(app.activity.isFinishing());
            app.activity.onBackPressed();
            assertTrue(app.activity.isFinishing());
        }
    }

    private static ViewPager pager(AppRun app) {
        return (ViewPager) app.activity.findViewById(R.id.primary_content);
    }

    private static SlidingDrawer drawer(AppRun app) {
        return (SlidingDrawer) app.activity.findViewById(R.id.login_drawer);
    }

    /**
     * Exactly one nav button, the one at the page's index, may be selected. All the others must
     * not be.
     */
    private static void assertSelected(AppRun app, int page) {
        for (int i = 0; i < AppRun.NAV_BUTTONS.length; i++) {
            assertEquals(i == page, app.activity.findViewById(AppRun.NAV_BUTTONS[i]).isSelected());
        }
    }

    private static boolean hasFragment(AppRun app, Class<?> type) {
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    /** Pulls the title bar, the drawer's handle, up by a few pixels and lets go; returns the menu's view. */
    private static View openToolsMenu(AppRun app) throws Exception {
        View titleBar = app.activity.findViewById(R.id.title_bar);
        int[] at = new int[2];
        titleBar.getLocationInWindow(at);
        // The finger goes down 10 px inside the title bar's top-left corner and lifts 3 px higher.
        // The caller's assertions expect this short pull to open the menu rather than the drawer.
        touch(app, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0);
        touch(app, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 7, 100);
        touch(app, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 7, 200);
        app.settle();
        // The menu is looked up by its tag, and its buttons are found under the dialog window's
        // decor view. If the pull did not open the menu, menu is null and the test fails here.
        ToolsMenuDialog menu = (ToolsMenuDialog) app.activity.getSupportFragmentManager().findFragmentByTag("fragment_tool_menu");
        return menu.getDialog().getWindow().getDecorView();
    }

    /** Drags a finger vertically over the list by dy pixels in six moves. */
    private static void drag(AppRun app, ListView list, int dy) throws Exception {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + list.getHeight() / 2f;
        touch(app, MotionEvent.ACTION_DOWN, x, y, 0);
        for (int i = 1; i <= 6; i++) {
            // Each move covers a further sixth of dy, 50 ms apart. For dy = -150 the finger passes
            // y-25, y-50 and so on down to y-150 at 300 ms, and lifts at y-150 at 350 ms.
            touch(app, MotionEvent.ACTION_MOVE, x, y + dy * i / 6f, i * 50);
        }
        touch(app, MotionEvent.ACTION_UP, x, y + dy, 350);
        app.settle();
    }

    /**
     * This is the down time of the gesture in progress. Every ACTION_DOWN sets it, and the moves
     * and the lift after it reuse it, so every gesture must start with a down.
     */
    private static long downTime;

    private static void touch(AppRun app, int action, float x, float y, long afterMs) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The event time is the down time plus afterMs. Nothing waits in real time, so the offsets
        // only set the times the views see. The meta state is 0.
        app.activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + afterMs, action, x, y, 0));
    }
}
