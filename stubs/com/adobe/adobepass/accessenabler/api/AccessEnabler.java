// Stand-in for Adobe Pass AccessEnabler (com.adobe.adobepass.accessenabler.api) as this app calls
// it. It signs no one in: it answers as a TV-provider sign-in that has not happened. Requestor
// registration completes, authentication reports "not authenticated" or offers the provider list,
// authorization fails without a token, and neither picking a provider nor the login page result
// authenticates. Only signInForTest, which nothing in the app calls, makes it authenticated and
// authorized. It is a subtype of the obfuscated api.a that AuthManager holds.
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;

import com.adobe.adobepass.accessenabler.a.g;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessEnabler extends a {
    private static final String USER_NOT_AUTHENTICATED = "User Not Authenticated Error";
    private static final g[] PROVIDERS = {
            new g("ExampleCable", "Example Cable"),
            new g("ExampleSatellite", "Example Satellite"),
            new g("ExampleFiber", "Example Fiber"),
    };

    private static AccessEnabler instance;
    private static boolean authenticated;
    private static String token;
    private static String selectedProviderId;

    /** The library's own thread: every delegate callback runs on it, in call order. */
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor();
    private d delegate;

    public static class Factory {
        /** The one AccessEnabler of the process. */
        public static AccessEnabler getInstance(Context context) throws AccessEnablerException {
            synchronized (AccessEnabler.class) {
                if (instance == null) {
                    // The context is never used and the declared AccessEnablerException is never
                    // thrown here, while the real factory sets the library up from the context.
                    instance = new AccessEnabler();
                }
                return instance;
            }
        }
    }

    /**
     * For tests only: makes the user signed in with the provider and authorized, so that
     * getAuthorization delivers this token.
     */
    public static synchronized void signInForTest(String providerId, String authorizationToken) {
        authenticated = true;
        selectedProviderId = providerId;
        token = authorizationToken;
    }

    @Override
    public void a(d delegate) {
        this.delegate = delegate;
    }

    @Override
    public void a(String requestorId, String signedRequestorId, ArrayList<String> urls) {
        // Answers 1 whatever ids and URLs are passed; the real library checks the requestor with
        // the service and can answer 0.
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                delegate.a(1);
            }
        });
    }

    @Override
    public void g() {
        reportAuthentication();
    }

    @Override
    public void h() {
        synchronized (AccessEnabler.class) {
            if (authenticated) {
                reportAuthentication();
                return;
            }
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                delegate.a(new ArrayList<g>(Arrays.asList(PROVIDERS)));
            }
        });
    }

    @Override
    public void i() {
        reportAuthentication();
    }

    @Override
    public void j() {
        final g provider;
        synchronized (AccessEnabler.class) {
            provider = findProvider(selectedProviderId);
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                delegate.a(provider);
            }
        });
    }

    @Override
    public void a(final String resourceId) {
        final String authorizationToken;
        synchronized (AccessEnabler.class) {
            authorizationToken = authenticated ? token : null;
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                if (authorizationToken != null) {
                    delegate.a(authorizationToken, resourceId);
                } else {
                    // The library passes "" when it has no description.
                    delegate.a(resourceId, USER_NOT_AUTHENTICATED, "");
                }
            }
        });
    }

    @Override
    public void b(String providerId) {
        synchronized (AccessEnabler.class) {
            selectedProviderId = providerId;
        }
        // A pick is answered with the authentication status, which it does not change; clearing
        // the selection is not answered.
        if (providerId != null) {
            reportAuthentication();
        }
    }

    @Override
    public void k() {
        synchronized (AccessEnabler.class) {
            authenticated = false;
            token = null;
            selectedProviderId = null;
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                // With no provider page to leave, logout goes straight to the redirect URL.
                delegate.a(URLDecoder.decode(a_4));
                delegate.a(0, USER_NOT_AUTHENTICATED);
            }
        });
    }

    private void reportAuthentication() {
        final boolean signedIn;
        synchronized (AccessEnabler.class) {
            signedIn = authenticated;
        }
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    delegate.a(1, null);
                } else {
                    delegate.a(0, USER_NOT_AUTHENTICATED);
                }
            }
        });
    }

    private static g findProvider(String providerId) {
        for (g provider : PROVIDERS) {
            if (provider.a().equals(providerId)) {
                return provider;
            }
        }
        return null;
    }
}
