/*
 * Exposes one process-wide bitmap cache through static get, put and clear, each passing straight
 * to a single shared library cache instance.
 */
package com.valroto.android.foxadhd;

import android.graphics.Bitmap;

/**
 * Process-wide bitmap cache shared through static methods.
 */
public class BitmapCache {

	private static final com.talletec.android.tsllib.BitmapCache cache = new com.talletec.android.tsllib.BitmapCache();

	public static Bitmap get(String key) {
		return cache.get(key);
	}

	public static void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public static void clear() {
		cache.evictAll();
	}
}
