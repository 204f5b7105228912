package com.talletec.android.tsllib;

/**
 * Entry point the app calls once, first thing in Application.onCreate.
 */
public class TslLibrary {

    /**
     * Nothing needs setting up: the library's caches fill on first use.
     */
    public static void initialize() {
    }
}
