// Stand-in for FreeWheel's obfuscated ad manager tv.freewheel.a.b.c (IAdManager) as this app calls
// it: it ignores the ad server and network and makes ad contexts.
package tv.freewheel.a.b;

public class c {
    /** setServer. */
    public void a(String serverUrl) {
    }

    /** setNetwork. */
    public void a(int networkId) {
    }

    /** newContext. */
    public a a() {
        return new a();
    }
}
