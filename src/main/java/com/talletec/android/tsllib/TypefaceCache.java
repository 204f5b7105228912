package com.talletec.android.tsllib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once per path and keeps them for the life of the process.
 */
public class TypefaceCache {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * Returns the typeface at the given asset path, or null for a null path so that
     * setTypeface(null) keeps the default font.
     */
    public static Typeface loadTypeface(Context context, String assetPath) {
        if (assetPath == null) {
            return null;
        }
        // Entries are keyed by the exact path string, so two spellings of the same file load it
        // twice.
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            // The typeface stays cached even if the app never uses it again.
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
