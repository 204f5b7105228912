// Stand-in for Adobe Pass AccessEnabler's obfuscated instance type api.a as this app calls it
// (AuthManager). The readable AccessEnabler, which FoxAdhdApplication gets from
// AccessEnabler.Factory, is its subtype and carries the stand-in's behaviour.
package com.adobe.adobepass.accessenabler.api;

import java.util.ArrayList;

public abstract class a {
    /** The library's redirect URL, URL-encoded: the last URL of a login or logout. */
    public static final String a_4 = "adobepass%3A%2F%2Fandroid.app";

    /** setDelegate. */
    public abstract void a(d delegate);

    /** setRequestor; answers setRequestorComplete. */
    public abstract void a(String requestorId, String signedRequestorId, ArrayList<String> urls);

    /** checkAuthentication; answers setAuthenticationStatus. */
    public abstract void g();

    /** getAuthentication; answers setAuthenticationStatus or displayProviderDialog. */
    public abstract void h();

    /** getAuthenticationToken, after the provider's login page; answers setAuthenticationStatus. */
    public abstract void i();

    /** getSelectedProvider; answers selectedProvider. */
    public abstract void j();

    /** getAuthorization; answers setToken or tokenRequestFailed. */
    public abstract void a(String resourceId);

    /** setSelectedProvider, null to clear the selection. */
    public abstract void b(String providerId);

    /** logout. */
    public abstract void k();
}
