// Stand-in for Adobe Pass AccessEnabler's obfuscated metadata key a.e (MetadataKey) as this app
// calls it.
package com.adobe.adobepass.accessenabler.a;

import java.io.Serializable;

public class e implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int key;

    public e(int key) {
        this.key = key;
    }

    public int a() {
        return key;
    }
}
