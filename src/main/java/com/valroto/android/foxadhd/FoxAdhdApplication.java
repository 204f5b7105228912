/*
 * Sets up shared services once when the process starts and keeps them in static fields for the
 * rest of the app. Library, ad and user session setup run first, then the Adobe Pass URL list and
 * a signature generator built from a raw credential resource. The AccessEnabler stays null if its
 * factory throws, so callers of `getAccessEnabler` can receive null.
 */
package com.valroto.android.foxadhd;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.api.AccessEnablerException;
import com.valroto.android.foxadhd.ads.AdManager;
import com.valroto.android.foxadhd.auth.crypto.CredentialStore;
import com.valroto.android.foxadhd.auth.crypto.SignatureGenerator;
import com.talletec.android.tsllib.TslLibrary;

import java.io.InputStream;
import java.util.ArrayList;

public class FoxAdhdApplication extends Application {
    /**
     * Holds the application context, which lives for the whole process.
     */
    private static Context context;
    private static SignatureGenerator signatureGenerator;
    private static AccessEnabler accessEnabler;
    private static final String TAG = FoxAdhdApplication.class.getName();
    /**
     * Gets one production URL from resources in `onCreate`; callers receive the same mutable list
     * instance.
     */
    private static ArrayList<String> adobePassUrls = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        TslLibrary.initialize();

        AdManager.initialize(this);

        UserSession.init(getApplicationContext());
        UserSession.getInstance().loadCredentials();

        adobePassUrls.add(getResources().getString(R.string.adobe_pass_url_production)); // production

        // The credential store is built from a raw resource stream and a password string resource;
        // the signature generator depends on it.
        final String password = this.getResources().getString(R.string.credential_store_passwd);
        final InputStream credentialsStream = this.getResources().openRawResource(R.raw.adobepass);
        final CredentialStore credentialStore = new CredentialStore(credentialsStream, password);
        Log.d(TAG, "Credential file loaded.");

        signatureGenerator = new SignatureGenerator(credentialStore);
        Log.d(TAG, "Signature generator initialized.");

        // A failure here is only logged, so the process keeps running without an AccessEnabler.
        try {
            accessEnabler = AccessEnabler.Factory.getInstance(this);
        } catch (AccessEnablerException e) {
            Log.d(TAG, "Failed to initialize the AccessEnabler library. ");
        }
    }

    public static Context getContext() {
        return context;
    }

    public static AccessEnabler getAccessEnabler() {
        return accessEnabler;
    }

    public static SignatureGenerator getSignatureGenerator() {
        return signatureGenerator;
    }

    public static ArrayList<String> getAdobePassUrls() {
        return adobePassUrls;
    }
}
