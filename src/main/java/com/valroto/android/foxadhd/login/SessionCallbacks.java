/*
 * Pair of notifications marking the start and end of a login flow.
 */
package com.valroto.android.foxadhd.login;

public interface SessionCallbacks {
    void onStartLogin();
    void onStopLogin();
}
