/*
 * UI tests that launch the app through AppRun inside try-with-resources, drive the log-in drawer's
 * screens with clicks, typing and touches, and poll with app.waitFor wherever the stub server
 * answers asynchronously. Each account used (Ann, Bob, Cy, Eve, Zed and the Facebook ids) has its
 * own answer on the stub server. Validation toasts and field errors are checked straight after a
 * click, while server answers are waited for. The helpers at the end type into fields, click by
 * id, send a tap as a down/up pair, and read the latest toast by joining the text of its views.
 */
package com.valroto.android.foxadhd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talletec.android.tsllib.SlidingDrawer;
import com.valroto.android.foxadhd.AppRun;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.ToolsMenuDialog;
import com.valroto.android.foxadhd.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** The account jobs of the log-in drawer, run from the launcher activity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LogInJobsTest {

    @Test
    public void theTitleBarsToolsMenuAndALogInFirstPopupOpenTheDrawer() throws Exception {
        try (AppRun app = AppRun.launch()) {
            // The title bar's position is read next, so the shows screen is first allowed to load.
            app.waitForShows();
            View handle = app.activity.findViewById(R.id.title_bar);
            // The touch goes to the drawer at the title bar's centre; the test expects it to open
            // the tools menu.
            tap(app.activity.findViewById(R.id.login_drawer), handle.getLeft() + handle.getWidth() / 2f, handle.getTop() + handle.getHeight() / 2f);
            TextView logIn = toolsMenuButton(app);
            // While logged out, the tools-menu button reads "Log in".
            assertEquals("Log in", logIn.getText().toString());
            logIn.performClick();
            SlidingDrawer drawer = (SlidingDrawer) app.activity.findViewById(R.id.login_drawer);
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));
            // Back must close the drawer that the menu opened.
            app.activity.onBackPressed();
            assertFalse(drawer.isOpened());

            app.activity.findViewById(R.id.button_gif).performClick();
            app.waitFor("a GIF's like button", () -> AppRun.find(app.activity.findViewById(R.id.primary_content), R.id.like_button) != null);
            AppRun.find(app.activity.findViewById(R.id.primary_content), R.id.like_button).performClick();
            // Liking a GIF while logged out shows a popup instead; tapping the popup must open the
            // drawer on the log-in screen.
            PopupWindow popup = shadowOf(app.activity.getApplication()).getLatestPopupWindow();
            assertEquals("Log in to like this. Tap here to log in.", texts(popup.getContentView()));
            popup.getContentView().performClick();
            app.waitFor("the drawer", () -> drawer.isOpened() && app.shown(R.id.login_email));
        }
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            // The empty-field toasts are checked right after each click, so they come without
            // waiting on the server.
            click(app, R.id.login_button);
            assertEquals("Please enter your email and password.", toast());
            type(app, R.id.login_email, "ann@example.com");
            click(app, R.id.login_button);
            assertEquals("Please enter your password.", toast());
            // Clearing the email leaves the password typed, so only the email is reported missing.
            type(app, R.id.login_email, "");
            type(app, R.id.login_password, "pizza-ann");
            click(app, R.id.login_button);
            assertEquals("Please enter your email.", toast());

            // A wrong password gets the server's answer, shown with the same text the error-code
            // table gives.
            app.logIn("ann@example.com", "pizza-bob");
            waitForToast(app, "Wrong email or password.");
            Bundle saved = new Bundle();
            // After a failed log-in, the fragment's saved state must not contain the password
            // under this key.
            app.activity.getSupportFragmentManager().findFragmentByTag("login_fragment").onSaveInstanceState(saved);
            assertNull(saved.getString("emailLoginHandlerPassword"));
            // This account's answer leads to the post-registration screen, whose button goes back
            // to log-in.
            app.logIn("cy@example.com", "pizza-cy");
            app.waitFor("the post-registration screen", () -> app.shown(R.id.post_registration_login_button));
            click(app, R.id.post_registration_login_button);
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));

            app.logIn("ann@example.com", "pizza-ann");
            app.waitForProfile("Ann");
            // The title bar is selected while someone is logged in; the log-out test checks that
            // it is cleared.
            assertTrue(app.activity.findViewById(R.id.title_bar).isSelected());
        }
    }

    @Test
    public void aFacebookSignInPendingRegistrationIsRegisteredAndLoggedIn() throws Exception {
        try (AppRun app = AppRun.launch()) {
            // The identity has to be set before the click, because the Facebook sign-in reads it
            // from the stub server.
            StubServer.setFacebookIdentity("100003");
            app.openDrawer(R.id.login_email);
            click(app, R.id.login_facebook_btn);
            app.waitForProfile("Dee Park");
            assertTrue(UserSession.getInstance().isFbLinked());
        }
    }

    @Test
    public void aFacebookSignInWithAnAccountsEmailIsLinkedOnTheNextEmailLogIn() throws Exception {
        try (AppRun app = AppRun.launch()) {
            StubServer.setFacebookIdentity("100004");
            app.openDrawer(R.id.login_email);
            click(app, R.id.login_facebook_btn);
            // Identity 100004's email belongs to an existing account, so the Account Exists dialog
            // is shown.
            app.waitFor("the account exists dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Account Exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // The link is asked for beside the app log-in; its toast shows only if it answers first.
            app.logIn("eve@example.com", "pizza-eve");
            app.waitForProfile("Eve");

            // The test expects onMenuAction(-1) to return to the log-in screen logged out, as the
            // next Facebook sign-in shows.
            app.activity.onMenuAction(-1);
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));
            click(app, R.id.login_facebook_btn);
            // The Facebook name now loads Eve's account, which shows the earlier email log-in
            // linked the two.
            app.waitForProfile("Eve Moss");
            assertTrue(UserSession.getInstance().isFbLinked());
        }
    }

    @Test
    public void registerAndGetLoggedIn() throws Exception {
        try (AppRun app = AppRun.launch()) {
            openRegistration(app);
            // Bob's email already has an account; Zed's registration then logs Zed in straight
            // away.
            fillRegistration(app, "bob@example.com", "Bobby", "secret1", "secret1");
            click(app, R.id.register_sign_up_button);
            waitForToast(app, "An account with this email already exists.");
            fillRegistration(app, "zed@example.com", "Zed", "secret1", "secret1");
            click(app, R.id.register_sign_up_button);
            app.waitForProfile("Zed");
        }
    }

    @Test
    public void registrationChecksEachField() throws Exception {
        try (AppRun app = AppRun.launch()) {
            openRegistration(app);
            // With the form empty, every field and the terms box show an error, and no toast is
            // shown.
            click(app, R.id.register_sign_up_button);
            for (int id : new int[]{R.id.register_email, R.id.register_nickname, R.id.register_password, R.id.register_password_confirm}) {
                assertTrue(error(app, id) != null);
            }
            assertEquals("Please accept the terms to sign up.", ((CheckBox) app.activity.findViewById(R.id.register_agree_checkbox)).getError());
            assertNull(ShadowToast.getLatestToast());

            // A 5-character password fails the 6-character rule; the valid email gets no error.
            fillRegistration(app, "zed@example.com", "Zed", "abc12", "abc12");
            click(app, R.id.register_sign_up_button);
            assertEquals("Passwords need at least 6 characters.", error(app, R.id.register_password));
            assertNull(error(app, R.id.register_email));

            // Six characters pass the length check, and the mismatch is reported by a toast rather
            // than a field error.
            fillRegistration(app, "zed@example.com", "Zed", "abc123", "abc124");
            click(app, R.id.register_sign_up_button);
            assertNull(error(app, R.id.register_password));
            assertEquals("The passwords do not match.", toast());
        }
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        try (AppRun app = AppRun.launch()) {
            openPasswordReset(app);
            click(app, R.id.forgot_password_send_email_button);
            // The empty-email check sets a field error before any request is sent.
            assertEquals("Please enter your email.", error(app, R.id.forgot_password_email_input));
            type(app, R.id.forgot_password_email_input, "nobody@example.com");
            click(app, R.id.forgot_password_send_email_button);
            // An unknown email gets the server's error text, with the reset prefix in front.
            waitForToast(app, "Error requesting password reset. Wrong email or password.");
            type(app, R.id.forgot_password_email_input, "bob@example.com");
            click(app, R.id.forgot_password_send_email_button);
            app.waitFor("the reset dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // After the success dialog, the app goes back to the log-in screen.
            assertEquals("Check your email", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));
        }
    }

    /** A reset still running when Back leaves its screen is answered to no one; the next one still is. */
    @Test
    public void aResetAnsweredAfterItsScreenIsGoneIsDropped() throws Exception {
        try (AppRun app = AppRun.launch()) {
            openPasswordReset(app);
            type(app, R.id.forgot_password_email_input, "bob@example.com");
            click(app, R.id.forgot_password_send_email_button);
            // Back leaves Bob's reset screen before its answer arrives. Only Ann's dialog may
            // appear, so the assertion checks that exactly one dialog was shown.
            app.activity.onBackPressed();
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));
            click(app, R.id.forgot_password_link);
            app.waitFor("the reset screen", () -> app.shown(R.id.forgot_password_email_input));
            type(app, R.id.forgot_password_email_input, "ann@example.com");
            click(app, R.id.forgot_password_send_email_button);
            app.waitFor("the reset dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        }
    }

    @Test
    public void theFaqLinksOpenTheFaq() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            // The FAQ link shares one id on the log-in, registration and reset screens; Back
            // returns to log-in before the reset screen is opened.
            assertOpensFaq(app);
            click(app, R.id.register_button);
            app.waitFor("the registration screen", () -> app.shown(R.id.register_email));
            assertOpensFaq(app);
            app.activity.onBackPressed();
            openPasswordReset(app);
            assertOpensFaq(app);
        }
    }

    @Test
    public void logOutFromTheToolsMenu() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            app.logIn("bob@example.com", "pizza-bob");
            app.waitForProfile("Bob");
            // A tap at (1, 1) on the profile title bar opens the tools menu, which now reads "Log
            // out".
            tap(app.activity.findViewById(R.id.profile_title_bar), 1, 1);
            TextView logOut = toolsMenuButton(app);
            assertEquals("Log out", logOut.getText().toString());
            logOut.performClick();
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));
            assertFalse(UserSession.getInstance().hasCredentials());
            assertFalse(app.activity.findViewById(R.id.title_bar).isSelected());
        }
    }

    /** An app log-in the server doesn't answer leaves the user logged out, even with a profile stored. */
    @Test
    public void aFailedAppLogInDoesNotLogInWithTheStoredProfile() throws Exception {
        try (AppRun app = AppRun.launch()) {
            app.openDrawer(R.id.login_email);
            app.logIn("ann@example.com", "pizza-ann");
            app.waitForProfile("Ann");
            app.activity.onMenuAction(-1);
            app.waitFor("the log-in screen", () -> app.shown(R.id.login_email));
            // The Facebook sign-in (Ann) reaches the account service; the app's own log-in finds no network.
            shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            click(app, R.id.login_facebook_btn);
            waitForToast(app, "Network unavailable");
            // Even with Ann's profile stored from earlier, the failed log-in must leave no profile
            // loaded.
            assertFalse(UserSession.getInstance().isProfileLoaded());
            assertTrue(app.shown(R.id.login_email));
        }
    }

    private static void openRegistration(AppRun app) throws Exception {
        app.openDrawer(R.id.login_email);
        click(app, R.id.register_button);
        app.waitFor("the registration screen", () -> app.shown(R.id.register_email));
    }

    private static void openPasswordReset(AppRun app) throws Exception {
        app.openDrawer(R.id.login_email);
        click(app, R.id.forgot_password_link);
        app.waitFor("the reset screen", () -> app.shown(R.id.forgot_password_email_input));
    }

    /**
     * Each fill also ticks the terms box, so only the field values decide which checks fail.
     */
    private static void fillRegistration(AppRun app, String email, String nickname, String password, String confirm) {
        type(app, R.id.register_email, email);
        type(app, R.id.register_nickname, nickname);
        type(app, R.id.register_password, password);
        type(app, R.id.register_password_confirm, confirm);
        ((CheckBox) app.activity.findViewById(R.id.register_agree_checkbox)).setChecked(true);
    }

    private static void waitForToast(AppRun app, String text) throws Exception {
        // toast() is read again on every poll until its text matches.
        app.waitFor("the toast " + text, () -> text.equals(toast()));
    }

    private static void assertOpensFaq(AppRun app) {
        click(app, R.id.faq_link);
        // getNextStartedActivity removes the intent it returns, so each call checks the activity
        // started by its own click.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8765/faq", intent.getDataString());
    }

    private static TextView toolsMenuButton(AppRun app) throws Exception {
        // The tools menu is a fragment whose view appears later, so the wait requires both the
        // fragment and its view.
        app.waitFor("the tools menu", () -> {
            ToolsMenuDialog menu = (ToolsMenuDialog) app.activity.getSupportFragmentManager().findFragmentByTag("fragment_tool_menu");
            return menu != null && menu.getView() != null;
        });
        return (TextView) app.activity.getSupportFragmentManager().findFragmentByTag("fragment_tool_menu").getView()
                .findViewById(R.id.button_gigya_login_logout);
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart, make one tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void type(AppRun app, int id, String text) {
        ((EditText) app.activity.findViewById(id)).setText(text);
    }

    private static void click(AppRun app, int id) {
        app.activity.findViewById(id).performClick();
    }

    private static String error(AppRun app, int id) {
        // Returns null when the field has no error, which is how several assertions confirm a
        // field passed.
        CharSequence error = ((EditText) app.activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The text of the latest toast, whose view is one of the app's toast layouts. */
    private static String toast() {
        // When no toast has been shown, the result is null, so waitForToast keeps polling.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : texts(toast.getView());
    }

    /**
     * A TextView gives its own text; a ViewGroup joins its children's texts in order; any other
     * view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
