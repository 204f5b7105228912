// Stand-in for Gigya's GSResponseListener (com.gigya.socialize) as this app calls it.
package com.gigya.socialize;

public interface GSResponseListener {
    /**
     * Receives the answer to a GSAPI call on the main thread, with the method name and the context
     * object the call was given.
     */
    void onGSResponse(String method, GSResponse response, Object context);
}
