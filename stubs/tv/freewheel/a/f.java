// Stand-in for FreeWheel's obfuscated ad manager factory tv.freewheel.a.f as this app calls it
// (AdManager). The stand-in serves no ads: see tv.freewheel.a.b.a.
package tv.freewheel.a;

import android.content.Context;

import tv.freewheel.a.b.c;

public class f {
    /** A new ad manager. */
    public static c a(Context context) {
        return new c();
    }
}
