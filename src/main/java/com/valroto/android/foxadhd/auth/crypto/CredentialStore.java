/*
 * Loads a PKCS#12 stream once, in the constructor, and keeps the first key entry it finds, read
 * with the same password as the store; `getPrivateKey` then returns that key. A security or I/O
 * failure, or a store with no key entry, surfaces as `IllegalStateException`, so a constructed
 * instance always holds a key.
 */
package com.valroto.android.foxadhd.auth.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

/**
 * The requestor's signing identity: the first private key of a password-protected PKCS#12 store.
 */
public class CredentialStore {
    private final PrivateKey privateKey;

    /**
     * Reads and closes the stream. A store that can't be opened is a broken build, so it throws
     * unchecked.
     */
    public CredentialStore(InputStream pkcs12, String password) {
        try {
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(pkcs12, password.toCharArray());
                PrivateKey key = null;
                Enumeration<String> aliases = keyStore.aliases();
                // Stops at the first key entry, so with several key entries the choice follows the
                // store's alias order.
                while (key == null && aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
                    }
                }
                if (key == null) {
                    throw new IllegalStateException("No private key in the credential store.");
                }
                privateKey = key;
            } finally {
                // The inner `finally` closes the stream on success and on every exception, before
                // the outer catches wrap it.
                pkcs12.close();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot open the credential store.", e);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the credential store.", e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
