// Stand-in for Gigya's GSKeyNotFoundException (com.gigya.socialize) as this app calls it: thrown
// by GSObject.getString(String) and getArray(String) when the key is missing.
package com.gigya.socialize;

public class GSKeyNotFoundException extends Exception {
    public GSKeyNotFoundException(String message) {
        super(message);
    }
}
