// Stand-in for Adobe Pass AccessEnabler's obfuscated delegate interface api.d
// (IAccessEnablerDelegate) as this app implements it in AccessEnablerDelegate. The library calls
// these back on its own thread, never on the main thread.
package com.adobe.adobepass.accessenabler.api;

import com.adobe.adobepass.accessenabler.a.g;

import java.util.ArrayList;

public interface d {
    /** setRequestorComplete: 1 registered, 0 failed. */
    void a(int status);

    /** setAuthenticationStatus: 1 authenticated, 0 not, with an error code. */
    void a(int status, String errorCode);

    /** setToken. */
    void a(String token, String resourceId);

    /** tokenRequestFailed. */
    void a(String resourceId, String errorCode, String errorDescription);

    /** selectedProvider, null when none is selected. */
    void a(g provider);

    /** displayProviderDialog: the providers the user may pick from. */
    void a(ArrayList<g> providers);

    /** preauthorizedResources. */
    void b(ArrayList<String> resources);

    /** navigateToUrl. */
    void a(String url);

    /** sendTrackingData. */
    void a(com.adobe.adobepass.accessenabler.a.d type, ArrayList<String> data);

    /** setMetadataStatus. */
    void a(com.adobe.adobepass.accessenabler.a.e key, com.adobe.adobepass.accessenabler.a.f status);
}
