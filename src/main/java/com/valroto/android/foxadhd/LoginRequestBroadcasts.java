/*
 * Sends and listens for an in-process login-request signal through LocalBroadcastManager, so the
 * signal never leaves the app. Any sender calls sendLoginRequest. Each receiver registered through
 * registerLoginReceiver gets an intent matched only by the shared action string.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class LoginRequestBroadcasts {

    private static final String ACTION_NAME = "com.valroto.android.foxadhd.login_request";

    public static void sendLoginRequest(Context context) {
        // The intent carries no extras. The action alone is the whole message, so receivers cannot
        // tell which caller asked for a login.
        Intent intent = new Intent(ACTION_NAME);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerLoginReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter(ACTION_NAME);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Pass the same receiver instance that was registered; LocalBroadcastManager removes it from
     * every filter it was registered with.
     */
    public static void unregisterLoginReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
