/*
 * Runs the main portrait screen: a ViewPager of four feed pages switched by tab buttons, a title
 * bar that follows list drags, and a sliding login drawer. Page changes from swipes or tab clicks
 * update `currentFragmentIndex` and the tab selection, then reset the title bar to shown. Each
 * feed fragment gets `drawerTouchListener`, which moves the title bar with the finger and snaps it
 * shown or hidden on release. Title bar moves are broadcast locally as "title_reposition" with the
 * negated translation. Receivers, analytics and ad hooks registered in `onResume` are undone in
 * `onPause`, where user and device state are also saved.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.auth.AuthManager;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.valroto.android.foxadhd.login.LoginCallbacks;
import com.valroto.android.foxadhd.login.LoginViewManager;
import com.valroto.android.foxadhd.login.SessionCallbacks;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CustomFontButton;
import com.talletec.android.tsllib.SlidingDrawer;
import com.telly.groundy.CallbacksManager;

public class ActivityWelcomePortrait extends FragmentActivity implements ToolsMenuDialog.ToolsMenuListener, LoginCallbacks, SessionCallbacks, FeedPagerAdapter.OnFragmentInstantiatedListener, DismissListener,
        SlidingDrawer.OnDrawerTappedListener {
    /**
     * Log tag taken from the fully qualified class name.
     */
    private static final String TAG = ActivityWelcomePortrait.class.getName();

    private ViewPager viewPager;
    private View titleBar;
    private View titleBarBackground;

    private CustomFontButton buttonGif;
    private CustomFontButton buttonShorts;
    private CustomFontButton buttonShows;
    private CustomFontButton buttonCache;

    private FeedPagerAdapter fragmentAdapter;

    private SlidingDrawer loginDrawer;

    private LoginViewManager loginHelper;

    private CallbacksManager callbacksManager;
    private LocalyticsSession localyticsSession;

    private OrientationTracker orientationListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Page index from 0 to 3; it is kept in the saved instance state and restored in `onCreate`.
     */
    private int currentFragmentIndex;

    /**
     * Read from a dimension resource; `onDrawerReleased` uses it as the slide distance that
     * separates a drag from a tap on the title bar icon.
     */
    private float titleBarIconWidth;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        Log.d(TAG, "onCreate");
        // Locks this activity to portrait, so rotating the device does not rebuild it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);

        orientationListener = new OrientationTracker(this, Configuration.ORIENTATION_LANDSCAPE);

        RegistryPersistentDeviceState.getInstance().load(this);

        // Initialize the LocalyticsSession
        localyticsSession = new LocalyticsSession(getApplicationContext());
        // The session is opened and uploaded here and again around `onResume` and `onPause`.
        localyticsSession.open();
        localyticsSession.upload();

        titleBarIconWidth = getResources().getDimension(R.dimen.profile_title_bar_icon_width);

        buttonGif = (CustomFontButton) findViewById(R.id.button_gif);
        buttonShorts = (CustomFontButton) findViewById(R.id.button_shorts);
        buttonShows = (CustomFontButton) findViewById(R.id.button_shows);
        buttonCache = (CustomFontButton) findViewById(R.id.button_cache);
        titleBar = findViewById(R.id.title_bar);
        titleBarBackground = findViewById(R.id.title_bar_background);

        viewPager = (ViewPager) findViewById(R.id.primary_content);
        viewPager.setPageTransformer(true, new ScalePageTransformer());

        // create our fragment pagerAdapter
        fragmentAdapter = new FeedPagerAdapter(getSupportFragmentManager(), this.localyticsSession);
        // Every page fragment the adapter creates gets the shared touch listener and this activity
        // as its feed source through `bindFeedFragment`.
        fragmentAdapter.setListener(new FeedPagerAdapter.OnFragmentInstantiatedListener() {
            @Override
            public void onFragmentInstantiated(Fragment fragment) {
                bindFeedFragment((FeedListFragment) fragment);
            }
        });

        viewPager.setAdapter(fragmentAdapter);
        // Swipes reach this code but not `showPage`, so it repeats the same bookkeeping: index,
        // tab highlight and title bar reset. It also makes the title background visible, because a
        // new page starts with no drag applied.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentFragmentIndex = position;
                updateButtonSelection(buttonIdForIndex(position));
                onDismissed();

                titleBarBackground.setVisibility(View.VISIBLE);
            }
        });

        loginDrawer = (SlidingDrawer) findViewById(R.id.login_drawer);
        loginDrawer.setOnDrawerTappedListener(this);

        loginHelper = new LoginViewManager(this);

        // catch results from async operations and reattach them on re-entry
        callbacksManager = CallbacksManager.init(inState);

        // Restores the page from before a rebuild. With no saved state the first page (index 0,
        // the shows tab) is shown.
        if (inState != null) {
            currentFragmentIndex = inState.getInt("currentFragmentIndex");
        } else {
            currentFragmentIndex = 0;
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        AdManager.getInstance().attachToActivity(this);

        // Applies the restored or default page to the pager and the tab buttons.
        showPage(currentFragmentIndex);
    }

    /**
     * A null fragment is only logged, so a page can end up without the touch listener.
     */
    private void bindFeedFragment(FeedListFragment feedListFragment) {
        if (feedListFragment != null) {
            feedListFragment.setTouchListener(drawerTouchListener);
            feedListFragment.setFeedSource(this);

        } else {
            Log.e(TAG, "fragment not ready for service binding");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in `onPause`, so the title bar follows login changes
        // only while the activity is in the foreground. `updateTitleBarState` runs right away to
        // catch changes made while paused.
        localBroadcastManager.registerReceiver(titleBarReceiver, new IntentFilter(UserSession.LOGIN_CHANGED_ACTION));
        updateTitleBarState();

        // The interval argument is 1000 * 60 * 5 = 300000.
        ContentManagement.refreshProfile(this, callbacksManager, 1000 * 60 * 5);

        // The tag lookup stops a second queue fragment from being added on each resume.
        if (getSupportFragmentManager().findFragmentByTag("download_manager") == null) {

            Log.v(TAG, "starting download queue manager");

            DownloadQueueFragment queueFragment = new DownloadQueueFragment();
            getSupportFragmentManager().beginTransaction().add(queueFragment, "download_manager").commit();
        }

        // Open the LocalyticsSession
        localyticsSession.open();

        // Opens the login drawer on a login request broadcast; it is unregistered in `onPause`.
        LoginRequestBroadcasts.registerLoginReceiver(this, loginRequestReceiver);

        AuthManager.getInstance().setDelegate(new AuthManager.AuthUiDelegate(this));

        // A login requested from fullscreen playback is handled here. The flag is cleared first so
        // the drawer opens once per request.
        if (TemporalVideoData.getInstance().isFullscreenLoginRequested()) {
            TemporalVideoData.getInstance().clearFullscreenFlags();
            loginDrawer.open();
        }

        AdManager.getInstance().attachToActivity(this);

        AdManager.getInstance().onActivityResume(this);
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        // Undoes what `onResume` set up, in roughly reverse order. User and dirty device state are
        // saved on every pause, since the process may be killed after it.
        orientationListener.disable();
        localBroadcastManager.unregisterReceiver(titleBarReceiver);

        FoxAdhdUtils.getUserState().save(this);

        if (RegistryPersistentDeviceState.getInstance().isDirty()) {
            // save any remaining dirty data
            RegistryPersistentDeviceState.getInstance().save(this);
        }

        // Close the LocalyticsSession
        localyticsSession.close();
        localyticsSession.upload();

        LoginRequestBroadcasts.unregisterLoginReceiver(this, loginRequestReceiver);
        AdManager.getInstance().onActivityPause(this);

        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.getInstance().onActivityRestart(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onActivityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);

        // Runs after `super.onSaveInstanceState` so pending async callbacks can be reattached by
        // `CallbacksManager.init` in the next `onCreate`.
        callbacksManager.onSaveInstanceState(outState);

        // Read back in `onCreate` under the same key.
        outState.putInt("currentFragmentIndex", currentFragmentIndex);
    }

    @Override
    protected void onDestroy() {
        callbacksManager.onDestroy();

        super.onDestroy();
    }

    /**
     * Maps a tab button id to its page index; an unknown id gives -1. The order must match the
     * array in `buttonIdForIndex`.
     */
    private int buttonIndexForId(int id) {

        switch (id) {
            case R.id.button_shows:
                return 0;

            case R.id.button_shorts:
                return 1;

            case R.id.button_gif:
                return 2;

            case R.id.button_cache:
                return 3;
        }

        return -1;
    }

    /**
     * Selects the button whose id matches and deselects the other three; an id that matches none
     * clears all four.
     */
    private void updateButtonSelection(int buttonId) {
        buttonGif.setSelected(R.id.button_gif == buttonId);
        buttonShorts.setSelected(R.id.button_shorts == buttonId);
        buttonShows.setSelected(R.id.button_shows == buttonId);
        buttonCache.setSelected(R.id.button_cache == buttonId);

    }

    /**
     * Tapping the tab that is already selected does nothing, so the current page is not reset.
     */
    public void onNavButtonClick(View view) {
        final Button clickedNavButton = (Button) view;
        final int viewId = view.getId();

        if (clickedNavButton.isSelected()) {
            return;
        }

        showPage(buttonIndexForId(viewId));
    }

    /**
     * Moves the pager, records the index, highlights the matching tab and puts the title bar back
     * to shown.
     */
    private void showPage(int index) {
        viewPager.setCurrentItem(index);
        currentFragmentIndex = index;
        updateButtonSelection(buttonIdForIndex(index));

        onDismissed();
    }

    /**
     * Reverse of `buttonIndexForId`: index 0 maps to shows, 1 to shorts, 2 to gif and 3 to cache.
     * The index must be in 0..3.
     */
    private int buttonIdForIndex(int index) {
        final int[] ids = new int[] { R.id.button_shows, R.id.button_shorts, R.id.button_gif, R.id.button_cache };
        return ids[index];
    }

    /**
     * While the login drawer is open, Back closes it only from the login root view; deeper views
     * get the default Back handling. With the drawer closed, Back finishes the activity.
     */
    @Override
    public void onBackPressed() {

        if (loginDrawer.isOpened()) {
            if (loginHelper.isAtRootLevel()) {
                loginDrawer.close();
            } else {
                super.onBackPressed();
            }
            return;
        }

        finish();
    }

    /**
     * The title bar's selected state shows whether a profile is loaded, and the login views are
     * refreshed to match.
     */
    public void updateTitleBarState() {
        Boolean userLoggedInState = UserSession.getInstance().isProfileLoaded();
        Log.v(TAG, "Changing TitleBar state to " + userLoggedInState);
        titleBar.setSelected(userLoggedInState);
        loginHelper.refresh();
    }

    /**
     * Filters on the action again even though the registration filter already names it.
     */
    private final BroadcastReceiver titleBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UserSession.LOGIN_CHANGED_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "received broadcast");
                updateTitleBarState();
            }
        }
    };

    private final BroadcastReceiver loginRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.valroto.android.foxadhd.login_request".equals(intent.getAction())) {
                loginDrawer.open();
            }
        }
    };

    /**
     * True when the title bar translation is 0 (shown) and false after `hideTitleBar`. Drags
     * change the translation without updating this flag.
     */
    private boolean titleShown = true;

    /**
     * Resets the title bar to translation 0 and tells listeners the offset is 0.
     */
    @Override
    public void onDismissed() {
        titleBar.setTranslationY(0);
        broadcastTitleOffset(0);
        titleShown = true;
    }

    /**
     * Moves the bar down by its own height. For example, a 120 px bar gets translation 120 and
     * listeners receive an offset of -120.
     */
    public void hideTitleBar() {
        float titleHeight = titleBar.getHeight();

        titleBar.setTranslationY(titleHeight);
        broadcastTitleOffset(titleHeight);

        titleShown = false;
    }

    /**
     * Listeners get the negated translation, so an offset of 0 means shown and minus the bar
     * height means fully hidden.
     */
    private void broadcastTitleOffset(float titleHeight) {
        localBroadcastManager.sendBroadcast(new Intent("title_reposition").putExtra("offset", -titleHeight));
    }

    @Override
    public void onLoginFailed(String message) {
        loginHelper.showRegistrationError(message);
    }

    @Override
    public void showInfo(String message) {
        loginHelper.showPasswordError(message);
    }

    @Override
    public void reportError(String message) {
        loginHelper.showLoginError(message);
    }

    /**
     * The session is stored first; the cached video state is then cleared so it does not carry
     * over from the previous user.
     */
    @Override
    public void onLoginSucceeded(final String username, String password, final int loginType, final boolean rememberSession, ResponseProfile profile) {
        UserSession.getInstance().login(username, password, loginType, rememberSession, profile);
        TemporalVideoData.getInstance().clearAllVideoState();
    }

    @Override
    public void onForgotPasswordClicked() {
        loginHelper.showPasswordReset();
    }

    @Override
    public void onAccountNotVerified() {
        loginHelper.showRegistrationConfirmation();
    }

    @Override
    public void onRegisterClicked() {
        loginHelper.showRegistration();
    }

    @Override
    public void onLoginCancelled() {
        loginHelper.refresh();
    }

    /**
     * Starting a login logs out the current user in the login views and drops cached video state.
     */
    @Override
    public void onStartLogin() {
        loginHelper.logout();
        TemporalVideoData.getInstance().clearAllVideoState();
    }

    @Override
    public void onStopLogin() {
        loginDrawer.close();
    }

    /**
     * FeedPagerAdapter.OnFragmentInstantiatedListener
     */
    @Override
    public void onFragmentInstantiated(Fragment fragment) {
        // The cast assumes every page is a `FeedListFragment` whose list adapter is an
        // `AbstractContentList`.
        FeedListFragment feedFragment = (FeedListFragment) fragment;

        feedFragment.setTouchListener(drawerTouchListener);
        ((AbstractContentList) feedFragment.getListAdapter()).setRepositionListener(new NextItemScroller(feedFragment, this));
    }

    // settle scroll, then calc the correct position if it has changed
    // combinations: down fling, fast; down fling, slow; up, fast; up, slow

    private final FeedListFragment.FeedTouchListener drawerTouchListener = new FeedListFragment.FeedTouchListener() {

        // Which way the bar snaps after a fling: true hides it and false shows it. It follows the
        // sign of the last nonzero finger movement.
        public boolean settleOpen;
        // Last raw Y of the finger; -1 means no gesture is being tracked.
        public float lastRawY = -1;

        // Called on every touch event from a feed list. Updates the title background for the list
        // position, drags the title bar with the finger, and snaps it on release.
        @Override
        public void onListTouch(View view, int scrollState, MotionEvent event) {
            // Cancels any pending settle check so it cannot act on a list that is being touched
            // again.
            view.removeCallbacks(scrollSettler); // removes any & all

            if (view instanceof ListView) {
                ListView listView = (ListView) view;
                View firstChildView = listView.getChildAt(0);
                
                // With an empty list, or one that fits entirely on screen, the background stays
                // visible and the method returns early, so such lists never move the title bar.
                if (firstChildView == null) {
                    titleBarBackground.setVisibility(View.VISIBLE);
                    return;
                }

                if (listView.getLastVisiblePosition() >= listView.getCount() - 1 && listView.getFirstVisiblePosition() == 0) {
                    titleBarBackground.setVisibility(View.VISIBLE);
                    return;
                }


                // The background shows only when the first row is at or below the top edge,
                // meaning the list is scrolled to its very top.
                if (listView.getFirstVisiblePosition() == 0 && firstChildView.getTop() >= 0) {
                    titleBarBackground.setVisibility(View.VISIBLE);
                } else {
                    titleBarBackground.setVisibility(View.GONE);
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "ACTION_DOWN");
                    lastRawY = event.getRawY();
                    // A drag starting while the bar is hidden defaults to settling hidden if no
                    // movement follows.
                    settleOpen = !titleShown;
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "ACTION_MOVE");

                    // A move with no recorded down event starts tracking from this event, so the
                    // first move gives a zero difference.
                    if (lastRawY == -1) {
                        Log.w(TAG, "Scroll move received with invalid last position");
                        lastRawY = event.getRawY();
                        settleOpen = !titleShown;
                    }

                    // Positive when the finger moves up the screen. For example, lastRawY 400 and
                    // rawY 380 give 20.
                    float diffActionMove = lastRawY - event.getRawY();

                    if (diffActionMove != 0) {
                        settleOpen = diffActionMove > 0;
                    }

                    float topMargin = titleBar.getTranslationY();
                    // Clamps the translation to 0..bar height. For example, with a 100 px bar at
                    // translation 90, a move of 20 gives 110, which is clamped to 100.
                    topMargin = Math.max(Math.min(topMargin + diffActionMove, titleBar.getHeight()), 0);

                    // A broadcast goes out only when the clamped value actually changes, so drags
                    // past either end send nothing.
                    if (topMargin != titleBar.getTranslationY()) {
                        titleBar.setTranslationY(topMargin);
                        broadcastTitleOffset(topMargin);
                    }

                    lastRawY = event.getRawY();
                    break;

                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "ACTION_UP");
                    // A release with no tracked gesture leaves the bar where it is.
                    if (lastRawY == -1) {
                        Log.w(TAG, "Scroll move received with invalid last position");
                        return;

                    }

                    final int headerHeight = titleBar.getHeight();
                    final float diff = lastRawY - event.getRawY();
                    float topMarginAtFinger = titleBar.getTranslationY();

                    // Estimated final translation with the last movement added, clamped to 0..bar
                    // height.
                    topMarginAtFinger += diff;
                    topMarginAtFinger = Math.max(Math.min(topMarginAtFinger, headerHeight), 0);

                    if (diff != 0) {
                        settleOpen = diff > 0;
                    }

                    Log.d(TAG, String.format("%f %f %f %b %d", lastRawY, diff, topMarginAtFinger, settleOpen, scrollState));

                    // A fling snaps by direction alone. Otherwise the bar snaps to the nearer end
                    // using integer half height. For example, with a 101 px bar the half is 50, so
                    // 49 shows the bar and 50 hides it; a bar already at that end is left alone.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        if (settleOpen) {
                            hideTitleBar();
                        } else {
                            onDismissed();
                        }
                    } else if (topMarginAtFinger < headerHeight / 2) {
                        // Open the drawer
                        if (topMarginAtFinger != 0) {
                            onDismissed();
                        }
                    } else {
                        // keep the drawer closed
                        if (topMarginAtFinger != headerHeight) {
                            hideTitleBar();
                        }
                    }

                    // After release the list may keep scrolling, so the settler polls it until it
                    // stops and then fixes the background and title.
                    if (view instanceof ListView) {
                        scrollSettler.track((ListView) view);
                    }
                    // Resets the no-gesture marker so the next move needs a fresh down event.
                    lastRawY = -1;
                    break;

                // A cancelled gesture snaps the bar back to the state `titleShown` records.
                case MotionEvent.ACTION_CANCEL:
                    Log.d(TAG, "ACTION_CANCEL");
                    if (titleShown) {
                        onDismissed();
                    } else {
                        hideTitleBar();
                    }
                    lastRawY = -1;
                    break;

                default:
                    break;
            }
        }

        // One instance is shared by every list; tracking a new list first removes its posts from
        // the previous one.
        final ScrollSettler scrollSettler = new ScrollSettler();

        // Polls the tracked list every 250 ms until two readings in a row match. It then updates
        // the background and may restore the title bar.
        class ScrollSettler implements Runnable {

            ListView listView;
            private int lastPosition;
            private int lastTop;

            public void track(ListView view) {
                if (listView != null)
                    listView.removeCallbacks(this);

                listView = view;
                lastPosition = listView.getFirstVisiblePosition();
                View topView = listView.getChildAt(0);
                lastTop = topView != null ? topView.getTop() : 0;

                // The first check runs 250 ms after release.
                listView.postDelayed(this, 250);
            }

            /**
             * Stops without rescheduling if the list has no rows.
             */
            @Override
            public void run() {
                int firstVisible = listView.getFirstVisiblePosition();
                View topView = listView.getChildAt(0);

                if (topView == null) {
                    return; // no additional movement needed
                }

                int topMargin = topView.getTop();

                // Unchanged position and offset since the last poll count as scrolling having
                // stopped.
                if (firstVisible == lastPosition && topMargin == lastTop) {

                    if (firstVisible == 0 && topMargin >= 0) {
                        titleBarBackground.setVisibility(View.VISIBLE);

                        // Shows the bar only when the list top sits at least a full bar height
                        // below the edge, so the bar would not cover the first row.
                        if (topMargin >= titleBar.getHeight()) {
                            ActivityWelcomePortrait.this.onDismissed();
                        }

                    } else {
                        titleBarBackground.setVisibility(View.GONE);
                    }

                } else {
                    // Still moving: records this reading and checks again in 250 ms.
                    lastTop = topMargin;
                    lastPosition = listView.getFirstVisiblePosition();
                    listView.postDelayed(this, 250);
                }
            }
        }

    };

    /**
     * Only item -1 is handled. A logged-in user is taken through `onStartLogin`, which logs out;
     * otherwise the login drawer opens.
     */
    @Override
    public void onMenuAction(int menuListItem) {
        switch (menuListItem) {
            case -1:
                if (UserSession.getInstance().isProfileLoaded()) {
                    onStartLogin();
                } else {
                    loginDrawer.open();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true when the drawer was open or was slid at least one title icon width. A shorter
     * slide from closed counts as a tap, shows the tools menu and returns false.
     */
    @Override
    public boolean onDrawerReleased(boolean wasOpen, float slid, float twentyDpAsPixels) {
        if (wasOpen || (slid >= titleBarIconWidth)) {
            return true;
        }

        FoxAdhdUtils.showToolMenu(getSupportFragmentManager());

        return false;
    }
}
