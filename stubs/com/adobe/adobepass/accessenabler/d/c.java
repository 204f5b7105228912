// Stand-in for Adobe Pass AccessEnabler's obfuscated log helper d.c as this app calls it.
package com.adobe.adobepass.accessenabler.d;

import android.util.Log;

public class c {
    public static void a(String tag, String message) {
        Log.i(tag, message);
    }

    public static void b(String tag, String message) {
        Log.d(tag, message);
    }

    public static void c(String tag, String message) {
        Log.e(tag, message);
    }
}
