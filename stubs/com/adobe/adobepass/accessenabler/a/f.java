// Stand-in for Adobe Pass AccessEnabler's obfuscated metadata result a.f (MetadataStatus) as this
// app calls it.
package com.adobe.adobepass.accessenabler.a;

import java.io.Serializable;

public class f implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String result;

    public f(String result) {
        this.result = result;
    }

    public String a() {
        return result;
    }
}
