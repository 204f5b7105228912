// Stand-in for Adobe Pass AccessEnabler's obfuscated exception api.c (AccessEnablerException) as
// this app calls it: AuthManager catches it around signing the requestor id. The readable name
// AccessEnablerException is its subtype, so a catch of c also catches that.
package com.adobe.adobepass.accessenabler.api;

public class c extends Exception {
    public c(String message) {
        super(message);
    }
}
