// Stand-in for Adobe Pass AccessEnabler's obfuscated provider model a.g (Mvpd) as this app calls
// it: a TV provider with an id and a display name.
package com.adobe.adobepass.accessenabler.a;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class g implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String displayName;

    public g(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String a() {
        return id;
    }

    public String b() {
        return displayName;
    }

    /**
     * Serializes the provider: Java serialization of this object, in Base64 without line breaks.
     */
    public String f() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The provider that f() serialized.
     */
    public static g a(String serialized) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
        try {
            return (g) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
