// Stand-in for Adobe Pass AccessEnabler's obfuscated utilities d.f as this app calls it.
package com.adobe.adobepass.accessenabler.d;

import android.text.TextUtils;

import java.util.ArrayList;

public class f {
    /** Joins the strings with the separator between them. */
    public static String a(ArrayList<String> strings, String separator) {
        return TextUtils.join(separator, strings);
    }
}
