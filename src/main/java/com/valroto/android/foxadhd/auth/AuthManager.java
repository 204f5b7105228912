/*
 * Runs an access-enabler sign-in and authorization flow for the fixed requestor id "fbc-fox" and
 * sends the results to a single AuthCallback. Library callbacks arrive through an
 * AccessEnablerDelegate as Messages on a Handler, and each Bundle's "op_code" picks an entry in
 * bundleHandlers. Those handlers share and update the registration state, mvpdName, authzPending
 * and logoutPending, and may ask the UI delegate to show a picker or login fragment or to load a
 * logout page in a WebView. Activity results from those screens come back through
 * processDialogResult. getInstance re-runs initialization while the state is UNREGISTERED, which
 * includes after a signing failure or a status-0 registration callback.
 */
package com.valroto.android.foxadhd.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.a.e;
import com.adobe.adobepass.accessenabler.a.f;
import com.adobe.adobepass.accessenabler.a.g;
import com.adobe.adobepass.accessenabler.api.a;
import com.adobe.adobepass.accessenabler.d.c;
import com.valroto.android.foxadhd.FoxAdhdApplication;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.auth.ui.MvpdLoginFragment;
import com.valroto.android.foxadhd.auth.ui.MvpdPickerFragment;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Get an instance of the AuthManager using {@link #getInstance()}.
 * This class maintains the access enabler streamline authentication flow, and provides
 *	utility methods to perform Adobe Pass authorization requests.
 *
 */
public class AuthManager {
    /** Singleton instance. */
    private static AuthManager instance = new AuthManager();
    /** Requestor registration state. */
    private static RegistrationState registrationState = RegistrationState.UNREGISTERED;
    private static final String logTag = AuthManager.class.getName();

    /**
     * Display name of the chosen provider. It is set by a selected-provider callback or a picker
     * result, read for the logout progress text, and cleared by clearMvpdProvider. A non-null
     * value is also required before handleSetAuthnStatus reports a sign-in failure.
     */
    private String mvpdName;

    public static interface AuthCallback {
        /**
         * Called from reportAuthorizationFailure with the fixed requestor id. That happens when
         * the picker or login returns cancelled or an unexpected result, or when doAuthorization
         * finds no library.
         */
        public void onAuthorizationCleared(final String resourceId);

        /**
         * onTokenReceived is called when a token is received for the resource id passed into a doAuthorization call.
         */
        public void onTokenReceived(final String resourceId, final String token);

        /**
         * onAuthorizationFailed is called if authentication fails or no authorization token can be obtained for the resource
         */
        public void onAuthorizationFailed(final String resourceId, final boolean userHasNotSelectedProvider, final String errorMsg);
    }

    /**
     * Replaced on each doAuthorization call that a pending logout does not abort. It may be null,
     * and every use checks for that.
     */
    private AuthCallback callback;

    /**
     * A class that handles Android specific tasks such as displaying progress dialogs and fragments
     */
    public static class AuthUiDelegate {

        /**
         * Held weakly, so a delegate stored in the singleton does not by itself keep the activity
         * reachable. Every UI method checks for a cleared reference.
         */
        private WeakReference<FragmentActivity> activityRef;
        /**
         * Replaced on each startLogout. The shared webViewClient destroys it when the redirect is
         * seen.
         */
        private WebView webView;
        /**
         * The webViewClient callbacks dismiss this dialog, so it must be shown before the WebView
         * starts loading.
         */
        private ProgressDialog progressDialog;

        public AuthUiDelegate(FragmentActivity activity) {
            this.activityRef = new WeakReference<FragmentActivity>(activity);
        }

        private FragmentActivity getActivity() {
            return this.activityRef.get();
        }

        /**
         * Shows the picker as a dialog fragment built from the library's Bundle. The transaction
         * is added to the back stack with a null name, so Back pops it and removes the dialog.
         * Nothing happens without a live activity.
         */
        public void showMvpdPicker(final Bundle data) {
            c.b(logTag, "startMvpdPicker");

            final FragmentActivity activity = getActivity();
            if (activity != null) {
                MvpdPickerFragment mvpdPicker = MvpdPickerFragment.newInstance(data);
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                String tag = null;
                ft.addToBackStack(tag);
                mvpdPicker.show(ft, tag);
            } else {
                c.c(logTag, "Cannot complete mvpd pick because activity not available");
            }
        }

        /**
         * Shows the login dialog fragment the same way the picker is shown, with the same
         * back-stack handling and the same check for a live activity.
         */
        public void showMvpdLogin(final Bundle data) {
            c.b(logTag, "startMvpdLogin");

            final FragmentActivity activity = getActivity();
            if (activity != null) {
                MvpdLoginFragment frag = MvpdLoginFragment.newInstance(data);
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                String tag = null;
                ft.addToBackStack(tag);
                frag.show(ft, tag);
            } else {
                c.c(logTag, "Cannot complete login because activity not available");
            }
        }

        /**
         * Loads the logout URL in a WebView created here and never added to a layout in this code.
         * An indeterminate dialog stays up until the client sees the redirect, an SSL error or a
         * load error.
         */
        public void startLogout(String url) {
            c.b(logTag, "startMvpdLogout");

            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // The provider name fills the string's format argument and is null if no provider
                // was recorded.
                String msg = activity.getResources().getString(R.string.mvpd_logout_progress,
                        AuthManager.getInstance().getMvpdName());
                // The dialog is indeterminate and is dismissed when webViewClient intercepts the
                // redirect URL or the page fails to load.
                progressDialog = ProgressDialog.show(activity, "", msg, true);

                webView = createWebView(activity);
                webView.loadUrl(url);
            } else {
                c.c(logTag, "Cannot complete logout because activity not available");
            }
        }

        private WebView createWebView(FragmentActivity activity) {
            if (activity != null) {
                WebView webView = new WebView(activity);
                final WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setWebViewClient(webViewClient);
                return webView;
            }
            // Reached only with a null activity; startLogout checks for null before calling, so
            // this is not thrown from there.
            throw new RuntimeException("Cannot logout from provider using a null activity");
        }

        /**
         * One client shared by every WebView this delegate creates. Its callbacks act on the
         * delegate's current progressDialog and webView fields, which means they act on the most
         * recent logout.
         */
        private final WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                c.b(logTag, "Loading URL: " + url);
                boolean handled = false;
                // The full URL must equal the decoded constant exactly. Returning true keeps the
                // WebView from loading it; here and on a load error the logout progress dialog
                // is dismissed.
                if (url.equals(URLDecoder.decode(a.a_4))) {
                    c.b(logTag, "Logout complete");
                    progressDialog.dismiss();
                    webView.destroy();
                    // Clears the provider through the singleton; logoutPending is left unchanged
                    // here.
                    AuthManager.getInstance().clearMvpdProvider();
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                c.b(logTag, "Cancelling load due to SSL certificate error.");
                // The load is cancelled rather than allowed to proceed. The logout attempt ends
                // without clearing the provider.
                sslErrorHandler.cancel();
                progressDialog.dismiss();
                webView.destroy();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                c.b(logTag, description);
                c.b(logTag, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error also ends the attempt and leaves the stored provider as it was.
                progressDialog.dismiss();
                view.destroy();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                c.b(logTag, "Page started: " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                c.b(logTag, "Page loaded: " + url);
                super.onPageFinished(view, url);
            }
        };
    }

    private AuthUiDelegate delegate;

    private boolean logoutPending = false;
    private boolean authzPending = false;
    /** The Adobe Access Enabler object. */
    private a accessEnabler;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads this class, and every bundle handler runs there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                Bundle data = message.getData();
                // A missing op_code reads as 0 and routes to handleSetRequestor. A code outside
                // 0–9 throws ArrayIndexOutOfBoundsException, which is caught below and only
                // logged, like the unknown-status exceptions thrown by the handlers.
                bundleHandlers[data.getInt("op_code")].handle(data);
            } catch (RuntimeException e) {
                Log.e(logTag, "Exception handling callback", e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Instance fields initialize in textual order, so handler is already set when this runs. The
     * application context must be available the first time this class loads.
     */
    private AccessEnablerDelegate accessEnablerListener = new AccessEnablerDelegate(handler, FoxAdhdApplication.getContext());

    public static interface BundleHandler {
        void handle(Bundle data);
    }

    // Indexed by the "op_code" of the access enabler callback message
    private BundleHandler[] bundleHandlers = new BundleHandler[] {
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                // Array order is the op code mapping: 0 requestor, 1 authn status, 2 token, 3
                // token failure, 4 selected provider, 5 provider dialog, 6 navigate URL, 7
                // tracking, 8 metadata, 9 preauthorized resources. Reordering the entries changes
                // the routing.
                handleSetRequestor(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleSetAuthnStatus(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleSetToken(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleSetTokenRequestFailed(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleSelectedProvider(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleDisplayProviderDialog(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleNavigateToUrl(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleTrackingEvent(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handleSetMetadataStatus(data);
            }
        },
        new BundleHandler() {
            @Override
            public void handle(Bundle data) {
                handlePreauthorizedResources(data);
            }
        },
    };

    /**
     * Private constructor.
     */
    private AuthManager() {
    }

    /**
     * Get the AuthManager, initializing it if the requestor is not registered.
     * Configures the AdobePass Access Enabler library which performs critical Adobe Pass resource authorization tasks.
     * 
     * @return The singleton instance.
     */
    public static AuthManager getInstance() {
        // PENDING and REGISTERED both skip initialization. A registration that never calls back
        // therefore leaves the state PENDING, and no retry happens.
        if (registrationState == RegistrationState.UNREGISTERED) {
            instance.initialize();
        }
        return instance;
    }

    /**
     * Package-private. It takes the library from the application, attaches the listener and then
     * registers. If the library is null the state stays UNREGISTERED, and the next getInstance
     * tries again.
     */
    void initialize() {
        c.b(logTag, "initialize");
        accessEnabler = FoxAdhdApplication.getAccessEnabler();
        if (null != accessEnabler) {
            accessEnabler.a(accessEnablerListener);
            registerRequestor();
        } else {
            c.c(logTag, "Failed to configure the AccessEnabler library. ");
        }
    }

    /**
     * @return True if the Requestor has been registered with the access enabler, False otherwise.
     */
    public boolean isRegistered() {
        return registrationState == RegistrationState.REGISTERED;
    }

    /**
     * Utility method to perform the Adobe requestor registration.
     * Signs the requestor id and registers it with the access enabler.
     */
    private void registerRequestor() {
        c.b(logTag, "registerAdobePassRequestor");
        final a accessEnabler = FoxAdhdApplication.getAccessEnabler();
        if (null != accessEnabler) {
            try {
                final String signedRequestorId = FoxAdhdApplication.getSignatureGenerator().generateSignature("fbc-fox");
                c.b(logTag, "Signed requestor ID: " + signedRequestorId);
                // PENDING is set only after signing succeeds and before the registration call. A
                // signing exception therefore leaves the state UNREGISTERED for a later retry.
                registrationState = RegistrationState.PENDING;
                accessEnabler.a("fbc-fox", signedRequestorId, FoxAdhdApplication.getAdobePassUrls());
            } catch(com.adobe.adobepass.accessenabler.api.c e) {
                e.printStackTrace();
                c.c(logTag, "Failed to digitally sign the requestor id.");
            }
        } else {
            c.c(logTag, "Failed to configure the AccessEnabler library. ");
        }
    }

    /**
     * Perform an authentication
     */
    public void doAuthentication() {
        c.b(logTag, "doAuthentication");
        // Does nothing, and reports nothing, if the library was not obtained.
        if (accessEnabler != null) {
            accessEnabler.h();
        }
    }

    /**
     * Perform an authorization.
     * 
     * @param callback
     */
    public void doAuthorization(final AuthCallback callback) {
        c.b(logTag, "doAuthorization");
        // While a logout is pending, the request is dropped without any callback, and the earlier
        // callback stays stored.
        if (logoutPending) {
            c.b(logTag, "abort doAuthorization since logging out");
        } else {
            this.callback = callback;
            if (accessEnabler != null) {
                requestAuthorization();
            } else {
                c.c(logTag, "Failed to configure the AccessEnabler library. ");
                // A missing library is reported through onAuthorizationCleared, not
                // onAuthorizationFailed.
                reportAuthorizationFailure();
            }
        }
    }

    public String getMvpdName() {
        return mvpdName;
    }

    /**
     * Set the delegate that handles the Android specific tasks of the authorization flow
     * 
     * @param delegate
     */
    public void setDelegate(final AuthUiDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Handle AccessEnabler messages
     */

    private void logMessage(Bundle data) {
        c.b(logTag, "handleMessage");
        final String message = data.getString("message");
        c.b(logTag, message);
    }

    /**
     * Status 1 marks REGISTERED and then calls accessEnabler.g(). Status 0, which is also what a
     * missing key reads as, returns to UNREGISTERED so the next getInstance re-registers. Any
     * other value throws, and handleMessage logs it.
     */
    private void handleSetRequestor(Bundle data) {
        int status = data.getInt("status");
        c.b(logTag, "handleSetRequestor status=" + status);
        switch (status) {
        case 0:
            c.c(logTag, "setRequestor(): Failed");
            registrationState = RegistrationState.UNREGISTERED;
            break;
        case 1:
            registrationState = RegistrationState.REGISTERED;
            accessEnabler.g();
            break;
        default:
            throw new RuntimeException("setRequestor(): Unknown status code.");
        }
    }

    /**
     * On failure, the callback hears about it only if a provider name is known; authzPending is
     * cleared either way so a later doAuthorization can issue a request. On success it calls
     * accessEnabler.j() and then requestAuthorization, which is skipped if a request is still
     * marked pending.
     */
    private void handleSetAuthnStatus(Bundle data) {
        int status = data.getInt("status");
        String errorCode = data.getString("err_code");
        c.b(logTag, "handleSetAuthnStatus status=" + status);
        switch (status) {
        case 0:
            c.b(logTag, "Authentication error: " + errorCode);
            if (callback != null && mvpdName != null) {
                callback.onAuthorizationFailed("fbc-fox", false, errorCode);
            }
            authzPending = false;
            break;
        case 1:
            c.b(logTag, "Authentication success");
            accessEnabler.j();
            requestAuthorization();
            break;
        default:
            throw new RuntimeException("setAuthnStatus(): Unknown status code.");
        }
    }

  /**
   * A null, empty or whitespace-only token counts as a failure; for example, "  " trims to length
   * 0. authzPending is cleared even when no callback is set.
   */
  private void handleSetToken(Bundle data) {
    final String resourceId = data.getString("resource_id");
    final String token = data.getString("token");
    c.b(logTag, "handleSetToken resourceId=" + resourceId);
    if (callback != null) {
      if (token == null || token.trim().length() == 0) {
        callback.onAuthorizationFailed(resourceId, false, "Unable to obtain a TV Provider authorization token");
      } else {
        callback.onTokenReceived(resourceId, token);
      }
    }
    authzPending = false;
  }

  private void handleSetTokenRequestFailed(Bundle data) {
    final String resourceId = data.getString("resource_id");
    String errorCode = data.getString("err_code");
    String errorDescription = data.getString("err_description");
    c.c(logTag, String.format("handleSetTokenRequestFailed Error authenticating: %s %s %s", resourceId, errorCode, errorDescription));
    if (callback != null) {
      // The second argument is true only when err_code equals this exact string. The description,
      // not the code, is passed on as the message.
      final boolean userNotAuthorized = "User not Authorized Error".equals(errorCode);
      callback.onAuthorizationFailed(resourceId, userNotAuthorized, errorDescription);
    }
    authzPending = false;
  }

    /**
     * Only the name is kept; the id is just logged.
     */
    private void handleSelectedProvider(Bundle data) {
        String mvpdId = data.getString("mvpd_id");
        c.b(logTag, "handleSelectedProvider mvpd=" + mvpdId);
        this.mvpdName = data.getString("mvpd_name");
    }

    private void handleDisplayProviderDialog(Bundle data) {
        c.b(logTag, "handleDisplayProviderDialog");
        logMessage(data);
        // Without a delegate, no picker is shown and the call only logs.
        if (null != delegate) {
            delegate.showMvpdPicker(data);
        } else {
            c.b(logTag, "handleDisplayProviderDialog null delegate");
        }
    }

    private void handleNavigateToUrl(Bundle data) {
        if (null == delegate) {
            c.b(logTag, "handleNavigateToUrl null delegate");
        }
        logMessage(data);
        String url = data.getString("url");
        c.b(logTag, "handleNavigateToUrl url=" + url);
        // A null url throws NullPointerException here, which handleMessage catches and logs.
        if (url.indexOf("/authenticate/saml") > 0) {
            if (null != delegate) {
              delegate.showMvpdLogin(data);
            }
        } else if (url.indexOf("/logout") > 0) {
            // Cleared as soon as the logout page is handed on. From then on, the WebView client
            // clears the provider when it sees the redirect.
            logoutPending = false;
            if (null != delegate) {
                delegate.startLogout(url);
            } else {
                c.c(logTag, "No delegate for handling mvpd logout");
            }
        } else if (url.equals(URLDecoder.decode(a.a_4))) {
            c.b(logTag, "NavigateToUrl redirect - logging out? " + logoutPending);
            if (logoutPending) {
                clearMvpdProvider();
            }
            logoutPending = false;
            authzPending = false;
        } else {
            c.b(logTag, "Unhandled navigate url: " + url);
        }
    }

    /**
     * Builds one log entry from event_data read by position with the shared index i. Type 0 reads
     * 4 fields, type 1 reads 6 and type 2 reads 1, and three common fields follow, so the list
     * needs at least 7, 9 or 4 entries. A shorter list or an unknown type throws, and
     * handleMessage logs it.
     */
    private void handleTrackingEvent(Bundle data) {
        int eventType = data.getInt("event_type");
        ArrayList<String> eventData = data.getStringArrayList("event_data");
        String event = "";
        String values = "";
        // Starts at -1 because every read pre-increments, so the first get uses index 0.
        int i = -1;
        switch (eventType) {
        case 0:
            event = "authentication detection";
            values += "SUCCESSFUL: " + eventData.get(++i) + "\n\n";
            values += "MVPD ID: " + eventData.get(++i) + "\n\n";
            values += "GUID: " + eventData.get(++i) + "\n\n";
            values += "CACHED: " + eventData.get(++i) + "\n\n";
            break;
        case 1:
            event = "authorization detection";
            values += "SUCCESSFUL: " + eventData.get(++i) + "\n\n";
            values += "MVPD ID: " + eventData.get(++i) + "\n\n";
            values += "GUID: " + eventData.get(++i) + "\n\n";
            values += "CACHED: " + eventData.get(++i) + "\n\n";
            values += "ERROR: " + eventData.get(++i) + "\n\n";
            values += "ERROR DETAILS: " + eventData.get(++i) + "\n\n";
            break;
        case 2:
            event = "mvpd selection";
            values += "MVPD ID: " + eventData.get(++i) + "\n\n";
            break;
        default:
            throw new RuntimeException("setTrackingData(): Unknown event type.");
        }
        values += "DEVICE TYPE: " + eventData.get(++i) + "\n\n";
        values += "CLIENT TYPE: " + eventData.get(++i) + "\n\n";
        values += "OS: " + eventData.get(++i) + "\n\n";
        c.b(logTag, "EVENT: " + event + "\n\n" + values);
    }

    private void handleSetMetadataStatus(Bundle data) {
        e key = (e) data.getSerializable("key");
        f result = (f) data.getSerializable("result");
        c.b(logTag, "handleSetMetadataStatus key=" + key.a() + " result=" + result.a());
        // Values 0 to 3 are accepted and need no action. Any other value throws, as does a missing
        // key or result, which fails on the null dereference above.
        switch (key.a()) {
        case 0:
        case 1:
        case 2:
        case 3:
            break;
        default:
            throw new RuntimeException("setMetadata(): Unknown status code.");
        }
    }

    /**
     * Only logs; the Bundle is not read.
     */
    private void handlePreauthorizedResources(Bundle data) {
        c.b(logTag, "handlePreauthorizedResources (unused)");
    }

    /**
     * Process the activity result returned from the various call backs the library makes to the android OS.
     * 
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public void processDialogResult(int requestCode, int resultCode, Intent intent) {
        c.b(logTag, "processDialogResult requestCode=" + requestCode);
        switch (requestCode) {
        case 8881:
            switch (resultCode) {
            case Activity.RESULT_OK:
                // RESULT_OK requires a non-null intent holding this extra; otherwise an exception
                // is thrown here.
                g mvpd = (g) intent.getSerializableExtra("mvpd");
                c.a(logTag, "Selected: " + mvpd.b());
                // The name is stored before the id goes to accessEnabler.b, so it is available for
                // later failure reporting and the logout text.
                this.mvpdName = mvpd.b();
                accessEnabler.b(mvpd.a());
                break;

            case Activity.RESULT_CANCELED:
                c.a(logTag, "Selection canceled.");
                authzPending = false;
                reportAuthorizationFailure();
                clearMvpdProvider();
                break;

            default:
                c.c(logTag, "Cannot handle activity result.");
                authzPending = false;
                clearMvpdProvider();
                reportAuthorizationFailure();
                break;
            }
            break;

        case 8882:
            switch (resultCode) {
            case Activity.RESULT_OK:
                c.a(logTag, "Login ok, requesting token.");
                // After a successful login, the next step is accessEnabler.i(); the token result
                // then arrives through handleSetToken or handleSetTokenRequestFailed.
                accessEnabler.i();
                break;

            case Activity.RESULT_CANCELED:
                c.a(logTag, "Login canceled.");
                clearMvpdProvider();
                reportAuthorizationFailure();
                break;

            default:
                c.c(logTag, "Cannot handle activity result.");
                // An unexpected login result does not clear the provider, unlike a cancel.
                reportAuthorizationFailure();
                break;
            }
            break;

        default:
            c.c(logTag, "Unknown activity.");
            break;
        }
    }

    /**
     * Forgets the name and passes null to accessEnabler.b, the method that otherwise receives the
     * picked provider's id. Both the WebView client and the redirect branch of handleNavigateToUrl
     * call this.
     */
    void clearMvpdProvider() {
        c.b(logTag, "clearing mvpd provider");
        this.mvpdName = null;
        accessEnabler.b(null);
    }

    /**
     * Reports through onAuthorizationCleared rather than onAuthorizationFailed, and always clears
     * authzPending so a new request can go out.
     */
    private void reportAuthorizationFailure() {
        if (callback != null) {
            callback.onAuthorizationCleared("fbc-fox");
        }
        authzPending = false;
    }

    private static enum RegistrationState {
        /** Have not performed a sign api digital signing request. */
        UNREGISTERED,
        /** Have digitally signed, waiting on registration callback. */
        PENDING,
        /** Have registered with the library. */
        REGISTERED;
    }

    /**
     * logoutPending is set before calling accessEnabler.k(). doAuthorization calls are dropped
     * until handleNavigateToUrl sees a logout URL or the redirect URL.
     */
    public void doLogout() {
        c.b(logTag, "doLogout");
        logoutPending = true;
        accessEnabler.k();
    }

    /**
     * Lets this class issue at most one outstanding request. The flag is reset by the token,
     * token-failure, authn-failure and redirect handlers, by reportAuthorizationFailure, and by
     * picker failure results.
     */
    private void requestAuthorization() {
        if (!authzPending) {
            c.b(logTag, "getAuthz");
            authzPending = true;
            accessEnabler.a("fbc-fox");
        } else {
            c.b(logTag, "getAuthz pending - ignored repeat request");
        }
    }
}
