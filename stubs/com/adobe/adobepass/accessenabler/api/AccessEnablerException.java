// Stand-in for Adobe Pass AccessEnabler's AccessEnablerException as this app calls it (caught
// around AccessEnabler.Factory.getInstance). It is a subtype of the obfuscated name api.c that
// AuthManager catches, so both callers work with one exception.
package com.adobe.adobepass.accessenabler.api;

public class AccessEnablerException extends c {
    public AccessEnablerException(String message) {
        super(message);
    }
}
