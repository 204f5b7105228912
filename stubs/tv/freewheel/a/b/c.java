// Stand-in for FreeWheel's obfuscated ad manager tv.freewheel.a.b.c (IAdManager) as this app calls
// it: it records the ad server and network and makes ad contexts.
package tv.freewheel.a.b;

public class c {
    private String serverUrl;
    private int networkId;

    /** setServer. */
    public void a(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** setNetwork. */
    public void a(int networkId) {
        this.networkId = networkId;
    }

    /** newContext. */
    public a a() {
        return new a();
    }
}
