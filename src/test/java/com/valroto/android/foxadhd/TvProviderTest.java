/*
 * Exercises TV-provider sign-in and authorization through `AuthManager`, the access enabler and
 * the provider dialogs. Static fields of `AuthManager`, `AccessEnabler` and `TemporalVideoData`
 * are reset by reflection before and after each test, and the process is forgotten afterwards, so
 * one test's sign-in does not carry into the next. Some tests launch the app, tap the gated
 * episode or open the tools menu, then wait on dialogs found among the activity's fragments.
 * Others call `AuthManager`, its UI delegate or `AccessEnablerDelegate` directly and inspect
 * callbacks, `WebView` clients and posted messages.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.adobepass.accessenabler.a.g;
import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.valroto.android.foxadhd.auth.AccessEnablerDelegate;
import com.valroto.android.foxadhd.auth.AuthManager;
import com.valroto.android.foxadhd.auth.ui.MvpdLoginFragment;
import com.valroto.android.foxadhd.auth.ui.MvpdPickerFragment;
import com.valroto.android.foxadhd.data.TemporalVideoData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/**
 * The TV-provider gate as the user meets it, with the Adobe Pass stand-in, which refuses unless the
 * test itself signs it in. The server's episode 102 ("Deep Dish") is gated.
 */
@RunWith(RobolectricTestRunner.class)
public class TvProviderTest {

    /**
     * A process starts with a new AuthManager, an access enabler nobody signed in to and no saved
     * video times; the JVM keeps them across tests, so each test starts them over.
     */
    @Before
    @After
    public void startSignInOver() throws Exception {
        // The no-argument constructor is private, so reflection is used to build a fresh instance
        // that replaces the singleton.
        Constructor<AuthManager> create = AuthManager.class.getDeclaredConstructor();
        create.setAccessible(true);
        set(AuthManager.class, "instance", create.newInstance());
        // The field's enum type is read at run time, so the `UNREGISTERED` constant can be looked
        // up without naming that enum class here.
        Field state = AuthManager.class.getDeclaredField("registrationState");
        state.setAccessible(true);
        set(AuthManager.class, "registrationState", Enum.valueOf((Class) state.getType(), "UNREGISTERED"));
        set(AccessEnabler.class, "authenticated", false);
        set(AccessEnabler.class, "token", null);
        set(AccessEnabler.class, "selectedProviderId", null);
        // Clears any saved playback positions, which would otherwise carry over from an earlier
        // test.
        TemporalVideoData.getInstance().clearAllVideoState();
    }

    /** Tests that start no AppRun forget the process as its close does. */
    @After
    public void forgetTheProcess() throws Exception {
        AppRun.forgetTheProcess();
    }

    @Test
    public void aGatedEpisodeIsRefusedWithTheAccessDeniedMessageAndThePlayerReleased() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            tapGatedEpisode(app);
            app.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app.activity.getString(R.string.mvpd_access_denied),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // After the refusal no player view remains anywhere in the shows list.
            assertNull(find(app.showsList(), WidgetVideoPlayerView.class));
        }
    }

    /** Without an access enabler each authorization is reported failed at once, as the player and downloads hear it. */
    @Test
    public void withoutAnAccessEnablerEachAuthorizationFails() throws Exception {
        set(FoxAdhdApplication.class, "accessEnabler", null);
        // Collects each resource id passed to `onAuthorizationCleared`; the other two callbacks
        // are left empty.
        ArrayList<String> cleared = new ArrayList<String>();
        AuthManager.AuthCallback callback = new AuthManager.AuthCallback() {
            @Override
            public void onAuthorizationCleared(String resourceId) {
                cleared.add(resourceId);
            }

            @Override
            public void onTokenReceived(String resourceId, String token) {
            }

            @Override
            public void onAuthorizationFailed(String resourceId, boolean userHasNotSelectedProvider, String errorMsg) {
            }
        };
        AuthManager.getInstance().doAuthorization(callback);
        AuthManager.getInstance().doAuthorization(callback);
        // Two calls give two cleared reports for the same resource id, so the missing enabler is
        // handled every time, not only on the first call.
        assertEquals(Arrays.asList("fbc-fox", "fbc-fox"), cleared);
    }

    @Test
    public void aSignedInViewersTokenReachesTheSmilAndTheVideoPlays() throws Exception {
        // Signing in before launch puts the token in place before the episode is ever tapped.
        AccessEnabler.signInForTest("ExampleCable", "tv-token");
        // Media info is registered only for the URL carrying the token as `auth`, so the video can
        // only play if the token reached the request.
        String video = RuntimeEnvironment.getApplication().getString(R.string.url_base)
                + "link.theplatform.com/s/ep102?switch=http&format=redirect&auth=tv-token";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60000, 0));
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            tapGatedEpisode(app);
            app.waitFor("the video", () -> find(app.showsList(), WidgetVideoPlayerView.class) != null
                    && find(app.showsList(), WidgetVideoPlayerView.class).isPlaying());
            assertEquals(video, find(app.showsList(), WidgetVideoPlayerView.class).getLoadedUrl());
        }
    }

    @Test
    public void theToolsMenuSignsInThroughTheProviderPickerAndSignsOut() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            Button provider = providerButton(app);
            assertEquals(app.activity.getString(R.string.tool_menu_mvpd_login), provider.getText().toString());
            provider.performClick();
            // Waits until the picker has laid out all three provider rows, since the rows are read
            // by child index below.
            app.waitFor("the providers", () -> dialog(app, MvpdPickerFragment.class) != null
                    && ((ListView) dialog(app, MvpdPickerFragment.class).getView().findViewById(R.id.mvpd_list)).getChildCount() == 3);
            ListView providers = (ListView) dialog(app, MvpdPickerFragment.class).getView().findViewById(R.id.mvpd_list);
            assertEquals("Example Satellite", ((TextView) providers.getChildAt(1).findViewById(R.id.mvpd_name)).getText().toString());
            // Picks row 1, passing 1 as both position and id.
            providers.performItemClick(providers.getChildAt(1), 1, 1);
            app.waitFor("the pick", () -> dialog(app, MvpdPickerFragment.class) == null);
            assertEquals("Example Satellite", AuthManager.getInstance().getMvpdName());
            provider = providerButton(app);
            // The button's label changes to the sign-out text formatted with the chosen provider's
            // name.
            assertEquals(app.activity.getString(R.string.tool_menu_mvpd_logout, "Example Satellite"), provider.getText().toString());
            provider.performClick();
            app.waitFor("the sign-out", () -> AuthManager.getInstance().getMvpdName() == null);
        }
    }

    @Test
    public void theProviderLogInPageHandsItsEndAndItsCancelToAuthManager() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            providerButton(app).performClick();
            app.waitFor("the providers", () -> dialog(app, MvpdPickerFragment.class) != null
                    && ((ListView) dialog(app, MvpdPickerFragment.class).getView().findViewById(R.id.mvpd_list)).getChildCount() > 0);
            ListView providers = (ListView) dialog(app, MvpdPickerFragment.class).getView().findViewById(R.id.mvpd_list);
            // Picks the first provider, so `AuthManager` has a provider before the log-in page is
            // shown.
            providers.performItemClick(providers.getChildAt(0), 0, 0);
            app.waitFor("the pick", () -> AuthManager.getInstance().getMvpdName() != null);

            WebView page = showLogInPage(app);
            // The decoded URL from the access enabler's constant is handed to the page's client;
            // the dialog then closes and the provider name stays set.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, URLDecoder.decode(com.adobe.adobepass.accessenabler.api.a.a_4));
            app.waitFor("the page to close", () -> dialog(app, MvpdLoginFragment.class) == null);
            assertEquals("Example Cable", AuthManager.getInstance().getMvpdName());

            showLogInPage(app);
            // Cancelling the log-in dialog, rather than finishing it, must clear the provider in
            // `AuthManager`.
            dialog(app, MvpdLoginFragment.class).getDialog().cancel();
            app.waitFor("the provider to be cleared", () -> AuthManager.getInstance().getMvpdName() == null);
        }
    }

    /** A provider logout page that fails to load, over a bad certificate or a bad network, takes its progress and its page away. */
    @Test
    public void aFailedLogoutPageClosesItsProgressAndItsPage() throws Exception {
        try (AppRun app = AppRun.launch()) {
            String url = "https://sp.auth.adobe.com/adobe-services/logout?mso_id=ExampleCable";
            AuthManager.AuthUiDelegate delegate = new AuthManager.AuthUiDelegate(app.activity);
            delegate.startLogout(url);
            WebView page = logoutPage(delegate);
            // An untrusted-certificate error must hide the latest dialog, the logout's progress
            // dialog, and destroy the page.
            shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, url));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(shadowOf(page).wasDestroyCalled());

            // A second logout gets a new progress dialog and page; the dialog is captured before
            // the error so its state can be checked afterwards.
            delegate.startLogout(url);
            Dialog progress = ShadowDialog.getLatestDialog();
            page = logoutPage(delegate);
            shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", url);
            assertFalse(progress.isShowing());
            assertTrue(shadowOf(page).wasDestroyCalled());
        }
    }

    /** When the provider filter list can't be had, the picker is handed every provider the access enabler offers. */
    @Test
    public void withoutTheFilterListEveryOfferedProviderIsListed() throws Exception {
        // Collects the data `Bundle` of each message the delegate posts to the main-looper
        // handler.
        ArrayList<Bundle> sent = new ArrayList<Bundle>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                sent.add(message.getData());
            }
        };
        // No server answers the filter list's address.
        StubServer.stop();
        // Hands two offered providers to the delegate while the filter list can't be fetched.
        new AccessEnablerDelegate(handler, RuntimeEnvironment.getApplication())
                .a(new ArrayList<g>(Arrays.asList(new g("ExampleCable", "Example Cable"), new g("OtherCable", "Other Cable"))));
        // The result arrives as a posted message, so the main looper must run before `sent` is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Both offered providers are listed in `mvpd_data`, with none filtered out.
        assertEquals(2, sent.get(0).getStringArrayList("mvpd_data").size());
    }

    /** Opens the Pizza Patrol show and taps its second episode, 102. */
    private static void tapGatedEpisode(AppRun app) throws Exception {
        // Taps the image of each row whose text contains the show title, which opens that show's
        // episode list.
        ListView shows = app.showsList();
        for (int i = 0; i < shows.getChildCount(); i++) {
            if (find(shows.getChildAt(i), TextView.class, "Pizza Patrol") != null) {
                shows.getChildAt(i).findViewById(R.id.video_image).performClick();
            }
        }
        app.waitFor("the episodes", () -> shows.findViewById(R.id.episode_list) != null);
        ListView episodes = (ListView) shows.findViewById(R.id.episode_list);
        // Checks that the episode at index 1 has id 102 before tapping it, so a reordered list
        // fails here instead of playing another episode.
        assertEquals(102, episodes.getAdapter().getItemId(1));
        episodes.getChildAt(1).performClick();
    }

    /** The tools menu, as a short pull of the log-in drawer opens it, once the provider sign-in is ready. */
    private static Button providerButton(AppRun app) throws Exception {
        // The menu's provider button depends on registration, so this waits for it before opening
        // the menu.
        app.waitFor("the provider sign-in", () -> AuthManager.getInstance().isRegistered());
        app.activity.onDrawerReleased(false, 0, 0);
        app.waitFor("the tools menu", () -> dialog(app, ToolsMenuDialog.class) != null && dialog(app, ToolsMenuDialog.class).getView() != null);
        return (Button) dialog(app, ToolsMenuDialog.class).getView().findViewById(R.id.button_provider_list);
    }

    /** The access enabler's navigation to the provider's log-in page, as AuthManager hands it on. */
    private static WebView showLogInPage(AppRun app) throws Exception {
        Bundle navigation = new Bundle();
        navigation.putString("url", "https://sp.auth.adobe.com/adobe-services/authenticate/saml?mso_id=ExampleCable");
        new AuthManager.AuthUiDelegate(app.activity).showMvpdLogin(navigation);
        app.waitFor("the log-in page", () -> dialog(app, MvpdLoginFragment.class) != null && dialog(app, MvpdLoginFragment.class).getView() != null);
        WebView page = (WebView) dialog(app, MvpdLoginFragment.class).getView().findViewById(R.id.mvpd_login_webview);
        // The page must load exactly the URL given in the navigation bundle.
        assertEquals(navigation.getString("url"), shadowOf(page).getLastLoadedUrl());
        return page;
    }

    /**
     * Reads the delegate's private `webView` field, which holds the logout page the test needs.
     */
    private static WebView logoutPage(AuthManager.AuthUiDelegate delegate) throws Exception {
        Field page = AuthManager.AuthUiDelegate.class.getDeclaredField("webView");
        page.setAccessible(true);
        return (WebView) page.get(delegate);
    }

    /**
     * Returns the first fragment of the type, added or not, cast to `DialogFragment`; it returns
     * null if there is none.
     */
    private static DialogFragment dialog(AppRun app, Class<?> type) {
        for (Fragment fragment : app.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /**
     * Searches depth-first, the view itself before its children; a non-null text casts the match
     * to `TextView`, so that form needs a `TextView` type.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) {
            return type.cast(view);
        }
        // The `instanceof` test in the condition ends the loop at once for views with no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver means `set` works only on static fields.
        field.set(null, value);
    }
}
