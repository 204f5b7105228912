package com.valroto.android.foxadhd.auth.crypto;

import android.util.Base64;

import com.adobe.adobepass.accessenabler.api.c;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Signs the requestor id with the credential store's key, as the access enabler's setRequestor
 * expects it.
 */
public class SignatureGenerator {
    private final CredentialStore credentialStore;

    public SignatureGenerator(CredentialStore credentialStore) {
        this.credentialStore = credentialStore;
    }

    /**
     * @return the SHA-256 with RSA signature of the requestor id, in Base64.
     */
    public String generateSignature(String requestorId) throws c {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(credentialStore.getPrivateKey());
            // The verifier must hash the same bytes, so the id is always encoded as UTF-8 and
            // never in the platform charset.
            signature.update(requestorId.getBytes("UTF-8"));
            // NO_WRAP leaves out the line breaks that Base64.DEFAULT adds every 76 characters, so
            // the result is a single line.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new c(e.toString());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new c(e.toString());
        }
    }
}
