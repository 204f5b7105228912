/*
 * Keeps the login area of a FragmentActivity in step with whether UserSession has a profile
 * loaded. refresh compares that flag with viewState. If the shown root already matches, it trims
 * the back stack to its first entry. Otherwise it clears the stack, commits a login or profile
 * fragment as the new root and records the choice. Registration, confirmation and password reset
 * screens are pushed on top into the same R.id.login_view container. The show*Error methods show a
 * custom toast and re-enable the matching fragment, found by the same tag it was shown with.
 */
package com.valroto.android.foxadhd.login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.UserSession;
import com.valroto.android.foxadhd.ProfileFragment;
import com.talletec.android.tsllib.CustomFontTextView;

public class LoginViewManager {

    private static final String TAG = LoginViewManager.class.getName();

    /**
     * Which root refresh last committed; NOT_INITIALIZED until then, so the first refresh always
     * takes the reset branch.
     */
    enum ViewState {
        NOT_INITIALIZED,
        LOGIN_VIEW,
        PROFILE_VIEW
    }

    ViewState viewState = ViewState.NOT_INITIALIZED;

    private final FragmentActivity activity;

    public LoginViewManager(FragmentActivity activity) {
        this.activity = activity;
        // Building the manager commits the first root fragment at once.
        refresh();
    }

    /**
     * popBackStack only queues a pop, so the count stays the same while the loop runs and one pop
     * is queued per entry: with 3 entries, 3 pops leave the stack empty once they run.
     */
    private void popAllBackStack() throws IllegalStateException {
        FragmentManager fm = activity.getSupportFragmentManager();
        for(int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Queues one pop fewer than the count, keeping the bottom entry, which is the root: 3 entries
     * give 2 pops and leave 1; 0 or 1 entries pop nothing.
     */
    private void popBackStackExceptOne() throws IllegalStateException {
        FragmentManager fm = activity.getSupportFragmentManager();
        for(int i = 0; i < fm.getBackStackEntryCount() - 1; i++) {
            fm.popBackStack();
        }
    }

    public void refresh() {
        try {
            // Runs what an earlier refresh queued (two session broadcasts may arrive together), so
            // the back stack count below is current.
            activity.getSupportFragmentManager().executePendingTransactions();
            boolean newIsLoggedIn = UserSession.getInstance().isProfileLoaded();
            // The state matches the shown root, so the root is kept and screens stacked on it are
            // dropped: logged out with login plus registration on top (2 entries) pops 1, back to
            // login.
            if(viewState == ViewState.LOGIN_VIEW && !newIsLoggedIn
                    || viewState == ViewState.PROFILE_VIEW && newIsLoggedIn) {
                popBackStackExceptOne();
            } else {
                // The state changed or was never set, so everything is cleared and a new root is
                // committed; that root is itself back stack entry one, which isAtRootLevel relies
                // on.
                popAllBackStack();
                if(newIsLoggedIn) {
                    Log.v(TAG, "Resetting login view, logged in.");

                    showProfileFragment(BackStackMode.USE_BACK_STACK);
                    viewState = ViewState.PROFILE_VIEW;
                } else {
                    Log.v(TAG, "Resetting login view, not logged in.");

                    showLoginFragment();
                    viewState = ViewState.LOGIN_VIEW;
                }
            }
        } catch(IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void showLoginFragment() {
        showFragment(new LoginFragment(), "login_fragment",
                R.anim.from_middle, R.anim.to_middle,
                BackStackMode.USE_BACK_STACK);
    }

    /**
     * Replaces whatever is in R.id.login_view with f under the given tag; commit is asynchronous,
     * so findFragmentByTag finds the new fragment only after the transaction runs.
     */
    private void showFragment(Fragment f, String tag, int enterAnim, int exitAnim, BackStackMode backStackMode) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        transaction.replace(R.id.login_view, f, tag);
        if(backStackMode.addsToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /**
     * Picks whether showFragment records the replace on the back stack, so that Back or a later
     * pop can undo it.
     */
    enum BackStackMode {

        NO_BACK_STACK(false),
        USE_BACK_STACK(true);

        private final boolean addsToBackStack;

        BackStackMode(boolean addsToBackStack) {
            this.addsToBackStack = addsToBackStack;
        }
    }

    private void showProfileFragment(BackStackMode backStackMode) {
        // A value of 0 for both animations means the profile root appears without animation.
        showFragment(new ProfileFragment(), "profile_fragment",
                0, 0, backStackMode);
    }

    /**
     * After the session ends, refresh sees no profile loaded; if the profile root was showing, it
     * clears the stack and commits the login fragment.
     */
    public void logout() {
        UserSession.getInstance().logout();
        refresh();
    }

    public void showErrorToast(String message) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View toastView = inflater.inflate(R.layout.login_error_message,
                (ViewGroup)activity.findViewById(R.id.toast_layout_root));
        CustomFontTextView toastText = (CustomFontTextView)toastView.findViewById(R.id.error_text);
        toastText.setText(message);

        Toast toast = new Toast(activity.getApplicationContext());
        // The vertical offset comes from a dimension resource, so the toast's distance from the
        // top can differ per screen configuration.
        int yOffset = activity.getResources().getDimensionPixelOffset(R.dimen.login_error_dialog_yoffset);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, yOffset);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * The toast is always shown; loading is reset only if a fragment tagged login_fragment is
     * found.
     */
    public void showLoginError(String message) {
        showErrorToast(message);

        LoginFragment loginF  = (LoginFragment)activity.getSupportFragmentManager()
                .findFragmentByTag("login_fragment");
        if(loginF != null) {
            loginF.hideLoading();
        }
    }

    public void showRegistrationError(String message) {
        showErrorToast(message);

        RegistrationFragment regF = (RegistrationFragment)activity.getSupportFragmentManager()
                .findFragmentByTag("reg_fragment");
        if(regF != null) {
            regF.hideProgress();
        }
    }

    public void showPasswordError(String message) {
        showErrorToast(message);

        ForgotPasswordFragment pwdFragment  = (ForgotPasswordFragment)activity.getSupportFragmentManager()
                .findFragmentByTag("pwd_fragment");
        if(pwdFragment != null) {
            pwdFragment.hideProgress();
        }

    }

    /**
     * Pushed on top of the root, so a refresh with unchanged state pops it back off.
     */
    public void showRegistration() {
        showFragment(new RegistrationFragment(), "reg_fragment",
                R.anim.rotate360, R.anim.rotate360, BackStackMode.USE_BACK_STACK);
    }

    public void showRegistrationConfirmation() {
        showFragment(new PostRegistrationFragment(), "reg_confirm_fragment",
                0, 0, BackStackMode.USE_BACK_STACK);
    }

    public void showPasswordReset() {
        showFragment(new ForgotPasswordFragment(),
                "pwd_fragment",
                R.anim.from_middle, R.anim.to_middle,
                BackStackMode.USE_BACK_STACK);
    }

    /**
     * The root is one back stack entry, so a count of 0 or 1 means nothing is stacked over it.
     */
    public boolean isAtRootLevel() {
        return activity.getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

}
