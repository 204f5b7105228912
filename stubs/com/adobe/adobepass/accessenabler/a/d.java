// Stand-in for Adobe Pass AccessEnabler's obfuscated tracking event type a.d as this app calls
// it: 0 authentication detection, 1 authorization detection, 2 provider selection.
package com.adobe.adobepass.accessenabler.a;

public class d {
    private final int type;

    public d(int type) {
        this.type = type;
    }

    public int a() {
        return type;
    }
}
