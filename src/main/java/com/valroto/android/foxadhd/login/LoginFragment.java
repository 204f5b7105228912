/*
 * Fragment that signs a user in through Gigya, either with email and password or with the Facebook
 * provider, and then logs into the app's own backend with the Gigya UID, its signature and
 * timestamp. The password path runs from the login button through
 * ContentManagement.requestGigyaLogin to GigyaLoginCallback and then loginWithAdhd. The Facebook
 * path runs through gigyaApi.login and LoginResponseHandler, which may first chain setAccountInfo
 * and finalizeRegistration before handleFacebookLogin calls loginWithAdhd. Both paths end in
 * UserLoginCallback, which hands the identity and profile to the host through LoginCallbacks.
 * Pending handlers and the map of Facebook tokens waiting to be linked are saved in the instance
 * state and linked back through CallbacksManager in onCreate.
 */
package com.valroto.android.foxadhd.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.PageTitles;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.UserSession;
import com.valroto.android.foxadhd.callbacks.CallbackGigyaLogin;
import com.valroto.android.foxadhd.callbacks.CallbackUserLogin;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.GigyaErrorCodes;
import com.valroto.android.foxadhd.data.json.ResponseGigyaLogin;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.gigya.socialize.GSArray;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.localytics.android.LocalyticsSession;
import com.talletec.android.tsllib.CustomFontEditText;
import com.talletec.android.tsllib.CustomFontTextView;
import com.talletec.android.tsllib.DeviceUtils;
import com.telly.groundy.CallbacksManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A login screen to gather email and password from the user.
 */
public class LoginFragment extends Fragment {

    private static final String LOG_TAG = LoginFragment.class.getName();

    private CustomFontEditText emailField;
    private CustomFontEditText passwordField;
    private ProgressBar progressBar;
    private ImageButton loginButton;
    private ImageButton facebookButton;
    private CustomFontTextView registerButton;
    private CustomFontTextView forgotPasswordButton;
    private CustomFontTextView faqButton;
    /**
     * Hosting activity, set in onAttach only when it implements LoginCallbacks and cleared in
     * onDetach; it is null while the fragment is detached or when the host is of another type.
     */
    private LoginCallbacks callbacks;
    /**
     * Gigya client, rebuilt with the API key on every attach; it serves the Facebook login and
     * each follow-up account request.
     */
    private GSAPI gigyaApi;
    /**
     * Registration tokens from Facebook logins that ran into an existing account, keyed by that
     * account's login id in lower case. A later password login with the same id takes the token
     * out and links the accounts.
     */
    private HashMap<String, String> linkedAccounts;
    /**
     * Groundy callback registry that requests are sent through; it is restored from the instance
     * state in onCreate and given the restored handlers to link back to.
     */
    private CallbacksManager callbacksManager;
    /**
     * Non-null from the moment an email login is sent until its answer arrives, which is the only
     * time its password is written to the instance state.
     */
    private GigyaLoginCallback passwordLoginHandler;
    /**
     * Handler for the latest backend login; after recreation it is rebuilt from the saved uid,
     * signature, timestamp and login type.
     */
    private UserLoginCallback loginHandler;
    /**
     * Opened in onActivityCreated and in each onResume, and closed in onPause.
     */
    private LocalyticsSession localyticsSession;

    public LoginFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login, container, false);
        emailField = (CustomFontEditText)v.findViewById(R.id.login_email);
        passwordField = (CustomFontEditText)v.findViewById(R.id.login_password);
        // Done on the keyboard acts like tapping login, so validation and sending go through one
        // listener; loginButton is assigned further down but is only read once an editor action
        // fires.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        progressBar = (ProgressBar)v.findViewById(R.id.loading);
        loginButton = (ImageButton)v.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Empty fields are reported without sending anything, and the check order picks
                // the message: both empty comes first, so email "a@b" with an empty password
                // reaches the third branch.
                if (email.length() == 0 && password.length() == 0) {
                    showError(getString(R.string.user_login_username_and_password_required_error));
                } else if (email.length() == 0) {
                    showError(getString(R.string.user_login_username_required_error));
                } else if (password.length() == 0) {
                    showError(getString(R.string.user_login_password_required_error));
                } else {
                    // The keyboard is hidden and the form disabled before the request goes out, so
                    // a second tap cannot start another login while this one is pending.
                    DeviceUtils.hideKeyboard(getActivity(), getView().getWindowToken());
                    showLoading();
                    Log.d(LOG_TAG, "start gigya login.");
                    // The handler keeps the password so that a pending account link can be sent
                    // after the password login succeeds, and so it can be saved with the instance
                    // state until the login answers.
                    passwordLoginHandler = new GigyaLoginCallback(password);
                    // The answer arrives in one of passwordLoginHandler's onGigyaLogin methods.
                    ContentManagement.requestGigyaLogin(getActivity(), callbacksManager, emailField.getText().toString(), passwordField.getText().toString(), passwordLoginHandler);
                }


            }
        });
        registerButton = (CustomFontTextView)v.findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Register only forwards to the host and does nothing while no host is attached.
                if(callbacks != null) {
                    callbacks.onRegisterClicked();
                }
            }
        });

        facebookButton = (ImageButton)v.findViewById(R.id.login_facebook_btn);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gigyaApi.logout();
                // Requests a Gigya login through the Facebook provider; the result arrives in
                // LoginResponseHandler, which may chain further Gigya requests before the backend
                // login.
                GSObject params = new GSObject();
                params.put("provider", "facebook");
                try {
                    if (gigyaApi != null) {
                        gigyaApi.login(params, new LoginResponseHandler(), null);
                    } else {
                        Log.e(LOG_TAG, "Gigya not initialized");
                        showError(getString(R.string.user_login_general_error));
                    }
                } catch (Exception e) {
                        e.printStackTrace();
                        showError(getString(R.string.user_login_general_error));
                        }
                }
        });

        forgotPasswordButton = (CustomFontTextView)v.findViewById(R.id.forgot_password_link);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(callbacks != null) {
                    callbacks.onForgotPasswordClicked();
                }
            }
        });

        faqButton = (CustomFontTextView)v.findViewById(R.id.faq_link);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ address comes from a string resource and opens in whatever activity
                // handles ACTION_VIEW for it.
                Intent goToWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_http_link)));
                startActivity(goToWeb);
            }
        });

        // Set up a listener for the back button so it can close the progress
        // bar if open
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back only leaves the loading state, re-enabling the form without cancelling the
                // request that is in flight; when nothing is loading the key is passed on.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        hideLoading();
                        return true;
                    }
                }
                return false;
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the tokens that are waiting to be linked, or starts with an empty map on a
        // fresh start.
        if(savedInstanceState != null) {
            this.linkedAccounts = (HashMap<String, String>)savedInstanceState.getSerializable("linkedAccounts");
        } else {
            this.linkedAccounts = new HashMap<String, String>();
        }
        // Each restore returns null when its key is missing, so only handlers whose request was
        // pending at save time come back.
        passwordLoginHandler = restorePasswordHandler(savedInstanceState);
        loginHandler = restoreLoginHandler(savedInstanceState);
        // init must run before linkCallbacks; the handlers are linked only if at least one was
        // restored, so answers to requests sent before recreation can reach the new handler
        // objects.
        callbacksManager = CallbacksManager.init(savedInstanceState);
        List<Object> handlers = new ArrayList<Object>();
        if(loginHandler != null) {
            handlers.add(loginHandler);
        }
        if(passwordLoginHandler != null) {
            handlers.add(passwordLoginHandler);
        }
        if(handlers.size() > 0) {
            callbacksManager.linkCallbacks(handlers.toArray());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in onCreate, restorePasswordHandler and
        // restoreLoginHandler.
        outState.putSerializable("linkedAccounts", linkedAccounts);
        callbacksManager.onSaveInstanceState(outState);
        if(passwordLoginHandler != null) {
            passwordLoginHandler.saveState(outState);
        }
        if(loginHandler != null) {
            loginHandler.saveState(outState);
        }
    }

    private void logLoginError(ResponseGigyaLogin gigyaLogin) {
        Log.e(LOG_TAG, String.format("%d: %s", gigyaLogin.errorCode, gigyaLogin.statusReason));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new client is bound to each activity that attaches, so it never outlives its activity.
        gigyaApi = new GSAPI(getString(R.string.gigya_api_key), activity);
        // With a host of another type, callbacks stays null: errors are only logged and a
        // successful login is announced by a local broadcast instead.
        if(activity instanceof LoginCallbacks) {
            callbacks = (LoginCallbacks)activity;
        } else {
            Log.e(LOG_TAG, "Unexpected type. Cannot attach.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onDestroy() {
        // Paired with CallbacksManager.init in onCreate, and called before the superclass
        // teardown.
        callbacksManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Resize mode makes the layout shrink above the keyboard so the fields and buttons stay
        // reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Initialize Localytics
        localyticsSession = new LocalyticsSession(getActivity().getApplicationContext());
        // The session is opened and uploaded here, reopened in each onResume (which also tags this
        // screen's page title), and closed with another upload in onPause.
        localyticsSession.open();
        localyticsSession.upload();


    }

    @Override
    public void onResume() {
        super.onResume();
        localyticsSession.open();
        localyticsSession.tagEvent(PageTitles.getTitle(LoginFragment.class.getSimpleName()));
    }

    @Override
    public void onPause() {
        localyticsSession.close();
        localyticsSession.upload();

        super.onPause();
    }

    /**
     * Final step of every successful Gigya path: it sends the identity and the display name to the
     * backend, with isFacebook and facebookId telling the two paths apart. A null username or
     * facebookId is passed on unchanged.
     */
    private void loginWithAdhd(String sessionUid, String uidSignature, int signatureTimestamp, String username, boolean isFacebook, String facebookId) {
        showLoading();
        // Replacing the handler makes saveState record the identity of this newest request.
        loginHandler = new UserLoginCallback(sessionUid, uidSignature, signatureTimestamp, isFacebook);
        ContentManagement.login(getActivity(), callbacksManager, sessionUid, uidSignature, signatureTimestamp, username, isFacebook, facebookId, loginHandler);
    }

    /**
     * Does nothing when the fragment is not visible; otherwise it shows the progress bar and
     * disables every control except the FAQ link.
     */
    void showLoading() {
        if (this.isVisible()) {
            progressBar.setVisibility(View.VISIBLE);

            emailField.setEnabled(false);
            passwordField.setEnabled(false);
            loginButton.setEnabled(false);
            facebookButton.setEnabled(false);
            registerButton.setEnabled(false);
            forgotPasswordButton.setEnabled(false);
        }
    }

    /**
     * Has no visibility check, so it also runs when showLoading changed nothing.
     */
    void hideLoading() {
        progressBar.setVisibility(View.GONE);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
        loginButton.setEnabled(true);
        facebookButton.setEnabled(true);
        registerButton.setEnabled(true);
        forgotPasswordButton.setEnabled(true);
    }

    /**
     * Each error re-enables the form first; without a host the message only reaches the log.
     */
    private void showError(String message) {
        hideLoading();
        if(callbacks != null) {
            callbacks.reportError(message);
        } else {
            Log.w(LOG_TAG, "cannot report error to user " + message);
        }
    }

    /**
     * Reads UID, UIDSignature and signatureTimestamp from a Gigya response, which default to empty
     * strings and 0 when missing. It then takes the id and name from the first identity whose
     * provider is "facebook".
     */
    private void handleFacebookLogin(GSResponse response) {
        String username = null;
        String facebookId = null;

        String sessionUid = response.getString("UID", "");
        String sessionSignature = response.getString("UIDSignature", "");
        int signatureTimestamp = response.getInt("signatureTimestamp", 0);

        // With no identities array or no Facebook entry, the backend login still runs, with a null
        // username and a null Facebook id.
        GSArray identities = response.getArray("identities", null);
        if(identities != null) {
            for(int i = 0; i < identities.length(); ++i) {
                if("facebook".equals(identities.getObject(i).getString("provider", ""))) {
                    GSObject identity = identities.getObject(i);
                    facebookId = identity.getString("providerUID", null);
                    String firstName = identity.getString("firstName", "");
                    String lastName = identity.getString("lastName", "");
                    // Examples: first "Ann" with an empty last name gives "Ann"; an empty first
                    // name with last "Lee" gives "Lee"; both present gives "Ann Lee"; both empty
                    // gives "", which the next check turns into null.
                    if(firstName.length() != 0) {
                        if(lastName.length() == 0) {
                            username = firstName;
                        } else {
                            username = firstName + " " + lastName;
                        }
                    } else {
                        username = lastName;
                    }
                    if(username != null && username.length() == 0) {
                        username = null;
                    }
                    break;
                }
            }
        }

        Log.d(LOG_TAG, "Gigya facebook login successful. Logging into ADHD.");
        loginWithAdhd(sessionUid, sessionSignature, signatureTimestamp, username, true, facebookId);
    }

    /**
     * Returns a handler only when the bundle holds a password, and onSaveInstanceState writes one
     * only while an email login was pending.
     */
    private GigyaLoginCallback restorePasswordHandler(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            String password = savedInstanceState.getString("emailLoginHandlerPassword");
            if(password != null) {
                return new GigyaLoginCallback(password);
            }
        }
        return null;
    }

    /**
     * Answer handler for ContentManagement.requestGigyaLogin; each of its three outcomes clears
     * passwordLoginHandler.
     */
    private class GigyaLoginCallback extends CallbackGigyaLogin {

        private final String password;

        public GigyaLoginCallback(String password) {
            this.password = password;
        }

        @Override
        protected void onGigyaLoginSuccess(String login, ResponseGigyaLogin gigyaLogin) {
            Log.d(LOG_TAG, "gigya login success. errorCode=" + gigyaLogin.errorCode);
            // Answered: the password is no longer saved with the instance state.
            passwordLoginHandler = null;
            // Error code 0 starts the backend login. If a Facebook login stored a token under this
            // login id, a link request is also sent alongside it.
            if(gigyaLogin.errorCode == 0) {
                Log.d(LOG_TAG, "gigya login success. requesting adhd login.");
                // The Gigya profile's first name becomes the username sent to the backend.
                LoginFragment.this.loginWithAdhd(gigyaLogin.UID, gigyaLogin.UIDSignature, gigyaLogin.signatureTimestamp, gigyaLogin.profile.firstName, false, null);
                // remove takes the token out, so each stored token is used in one link request at
                // most; lower-casing matches the keys written in LoginResponseHandler.
                String linkedRegToken = linkedAccounts.remove(login.toLowerCase());
                if(linkedRegToken != null) {
                    GSObject params = new GSObject();
                    params.put("UID", gigyaLogin.UID);
                    params.put("regToken", linkedRegToken);
                    params.put("loginID", login);
                    params.put("password", password);
                    gigyaApi.sendRequest("accounts.linkAccounts", params, true, new GigyaLinkAccountsResponseHandler(), null);
                }
            } else {
                // Code 206002 only re-enables the form and calls onAccountNotVerified on the host.
                // Code 403042 shows a fixed message, and GigyaErrorCodes turns any other code into
                // text.
                if(gigyaLogin.errorCode == 206002) {
                    hideLoading();
                    callbacks.onAccountNotVerified();
                } else if(gigyaLogin.errorCode == 403042) {
                    showError(getString(R.string.gigya_error_bad_user_or_password));
                    logLoginError(gigyaLogin);
                } else {
                    showError(GigyaErrorCodes.decodeLoginMessages(getActivity(), gigyaLogin.errorCode));
                    logLoginError(gigyaLogin);
                }
            }
        }

        @Override
        protected void onGigyaLoginFailed(String login, String reason) {
            Log.d(LOG_TAG, "gigya login fail. " + reason);
            passwordLoginHandler = null;
            // The form reset and toast happen only while the fragment is visible; otherwise the
            // failure is just logged. A null reason gives "Login failed. ".
            if (LoginFragment.this.isVisible()) {
                hideLoading();
                final String message = String.format("Login failed. %s", ((reason != null) ? reason : ""));
                FoxAdhdUtils.showToast(getActivity(), message);
            } else {
                Log.d(LOG_TAG, "this login view not visible");
            }
        }

        @Override
        protected void onGigyaLoginCancelled(String login, String reason) {
            Log.d(LOG_TAG, "gigya login cancel. "+ reason);
            passwordLoginHandler = null;
            // Same rule as a failure: a null reason gives "Login cancelled. ", and nothing is
            // shown while the fragment is hidden.
            if (LoginFragment.this.isVisible()) {
                hideLoading();
                final String message = String.format("Login cancelled. %s", ((reason != null) ? reason : ""));
                FoxAdhdUtils.showToast(getActivity(), message);
            } else {
                Log.d(LOG_TAG, "this login view not visible");
            }
        }

        /**
         * Writes to the same key that restorePasswordHandler reads.
         */
        public void saveState(Bundle outState) {
            outState.putString("emailLoginHandlerPassword", password);
        }

    }

    /**
     * Answer handler for the backend login, which keeps the Gigya identity so the host gets it
     * together with the returned profile.
     */
    private class UserLoginCallback extends CallbackUserLogin {
        private final String uid;
        private final String signature;
        private final int timestamp;
        private final boolean facebookLogin;

        public UserLoginCallback(String uid, String signature, int timestamp, boolean facebookLogin) {
            this.uid = uid;
            this.signature = signature;
            this.timestamp = timestamp;
            this.facebookLogin = facebookLogin;
        }

        @Override
        public void onProfileReceiveSuccess(ResponseProfile returnedProfile) {
            hideLoading();
            // Without a host, a local LOGIN_CHANGED_ACTION broadcast is sent, so receivers
            // registered with LocalBroadcastManager still learn that the login changed.
            if (callbacks != null) {
                callbacks.onLoginSucceeded(uid, signature, timestamp, facebookLogin, returnedProfile);
            } else {
                Log.w(LOG_TAG, "sending broadcast instead of callback");
                Intent intent = new Intent(UserSession.LOGIN_CHANGED_ACTION);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }

        @Override
        public void onProfileReceiveFailed(String message) {
            // Failure and cancellation both go through showError, which re-enables the form before
            // reporting.
            showError(message);
        }

        @Override
        public void onProfileReceiveCancelled() {
            showError("Login request cancelled.");
        }

        /**
         * The identity goes into a nested bundle under "loginHandler", the key restoreLoginHandler
         * reads.
         */
        public void saveState(Bundle outState) {
            Bundle b = new Bundle();
            b.putString("uid", uid);
            b.putString("sig", signature);
            b.putInt("timestamp", timestamp);
            b.putBoolean("isFacebook", facebookLogin);
            outState.putBundle("loginHandler", b);
        }
    }

    private UserLoginCallback restoreLoginHandler(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            Bundle b = savedInstanceState.getBundle("loginHandler");
            if(b != null) {
                // Bundle getters give 0 and false for missing entries, so a partial bundle still
                // yields a handler.
                return new UserLoginCallback(b.getString("uid"), b.getString("sig"), b.getInt("timestamp"), b.getBoolean("isFacebook"));
            }
        }
        return null;
    }

    /**
     * Handles the accounts.linkAccounts result sent after a password login. The backend login has
     * already started, so this only reports the outcome: to the log while hidden, or as a toast
     * while visible.
     */
    private class GigyaLinkAccountsResponseHandler implements GSResponseListener {
        @Override
        public void onGSResponse(String method, final GSResponse response, Object callback) {
            if (!LoginFragment.this.isVisible()) {
                if(response.getErrorCode() == 0) {
                    Log.i(LOG_TAG, "Facebook account linked");
                } else {
                    Log.e(LOG_TAG, String.format("Facebook account linked error. %d %s. %s", response.getErrorCode(), response.getErrorMessage(), response.getErrorDetails()));
                }
            } else {
                try {
                    if (response.getErrorCode()== 0) {
                        FoxAdhdUtils.showToast(getActivity(), "Accounts linked.");
                    } else {
                        Log.e(LOG_TAG, "Facebook link accounts failure. " + response.getErrorCode() + ", " + response.getErrorMessage() + ". Details: " + response.getErrorDetails() + " Log: " + response.getLog());
                        FoxAdhdUtils.showToast(getActivity(), getActivity().getString(R.string.login_facebook_acct_linkage_failed) + " " + GigyaErrorCodes.decodeLoginMessages(getActivity(), response.getErrorCode()));
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    showError(getString(R.string.user_login_general_error));
                }
            }
        }
    }

    /**
     * Handles the Facebook login answer. Code 0 goes straight to handleFacebookLogin. Code 206001
     * completes a registration in two further requests that use the returned token. Code 403043
     * stores the token against the existing login id so that a later password login links the
     * accounts.
     */
    private class LoginResponseHandler implements GSResponseListener {
        @Override
        public void onGSResponse(String method, final GSResponse fbloginResponse, Object callback) {
            try {
                if (fbloginResponse.getErrorCode() == 0) {
                    handleFacebookLogin(fbloginResponse);
                } else if(fbloginResponse.getErrorCode() == 206001) {
                    final String regToken = fbloginResponse.getString("x_regToken", "");
                    GSObject params = new GSObject();
                    params.put("regToken", regToken);
                    // Sets the data field terms to "true" on the account named by the registration
                    // token.
                    params.put("data", "{\"terms\":\"true\"}");
                    // Success continues in GigyaSetAccountInfoResponseHandler, which receives the
                    // same token.
                    gigyaApi.sendRequest("accounts.setAccountInfo", params, true, new GigyaSetAccountInfoResponseHandler(regToken), null);
                } else if(fbloginResponse.getErrorCode() == 403043) {
                    String existingLoginId = fbloginResponse.getString("existingLoginID", null);
                    String regToken = fbloginResponse.getString("x_regToken", null);
                    // A later link needs both the existing login id and the token; if either is
                    // missing the user gets an error and nothing is stored.
                    if(existingLoginId == null || regToken == null) {
                        showError(getResources().getString(R.string.gigya_facebook_acct_exists_missing_username_or_token));
                    } else {
                        hideLoading();
                        FoxAdhdUtils.showMessageDialog(getActivity(), "Account Exists", "You already have an account. Please login with your email address and password and we will link your accounts.");
                        linkedAccounts.put(existingLoginId.toLowerCase(), regToken);
                    }
                } else {
                    // Any other code logs every error detail Gigya returned and shows the decoded
                    // message after the Facebook error text.
                    Log.e(LOG_TAG, "Facebook login failed with " + fbloginResponse.getErrorCode() + ", " + fbloginResponse.getErrorMessage() + ". Details: " + fbloginResponse.getErrorDetails() + " Log: " + fbloginResponse.getLog());
                    showError(getString(R.string.user_login_facebook_login_error) + " " + GigyaErrorCodes.decodeLoginMessages(getActivity(), fbloginResponse.getErrorCode()));
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                showError(getString(R.string.user_login_general_error));
            }
        }

        /**
         * Second step of the 206001 path: once the account info update succeeds, it finalizes the
         * registration with the same token.
         */
        private class GigyaSetAccountInfoResponseHandler implements GSResponseListener {
            private final String regToken;

            public GigyaSetAccountInfoResponseHandler(String regToken) {
                this.regToken = regToken;
            }

            @Override
            public void onGSResponse(String method, final GSResponse response, Object callback) {
                try {
                    if (response.getErrorCode() == 0) {
                        GSObject params = new GSObject();
                        params.put("regToken", regToken);
                        gigyaApi.sendRequest("accounts.finalizeRegistration", params, true, new GigyaFacebookFinalizeResponseHandler(), null);
                    } else {
                        Log.e(LOG_TAG, "Facebook login failed with " + response.getErrorCode() + ", " + response.getErrorMessage() + ". Details: " + response.getErrorDetails() + " Log: " + response.getLog());
                        showError(getString(R.string.user_login_facebook_login_error) + " " + GigyaErrorCodes.decodeLoginMessages(getActivity(), response.getErrorCode()));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showError(getString(R.string.user_login_general_error));
                }
            }

            /**
             * Last step: a successful finalizeRegistration response is read like a login response,
             * since handleFacebookLogin takes its UID, signature, timestamp and identities from
             * it.
             */
            private class GigyaFacebookFinalizeResponseHandler implements GSResponseListener {
                @Override
                public void onGSResponse(String method, final GSResponse response, Object callback) {
                    try {
                        if (response.getErrorCode() == 0) {
                            Log.d(LOG_TAG, "New facebook account registered with Gigya");
                            handleFacebookLogin(response);
                        } else {
                            Log.e(LOG_TAG, "Facebook login failed with " + response.getErrorCode() + ", " + response.getErrorMessage() + ". Details: " + response.getErrorDetails() + " Log: " + response.getLog());
                            showError(getString(R.string.user_login_facebook_login_error) + " " + GigyaErrorCodes.decodeLoginMessages(getActivity(), response.getErrorCode()));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showError(getString(R.string.user_login_general_error));
                    }
                }
            }
        }
    }


}
