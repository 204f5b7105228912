package com.valroto.android.foxadhd;

import android.graphics.Bitmap;

import com.talletec.android.tsllib.LruMemoryCache;

/**
 * Process-wide bitmap cache shared through static methods. The cast in get assumes that only
 * Bitmaps are ever put in.
 */
public class BitmapCache {

	private static final LruMemoryCache cache = new LruMemoryCache();

	public static Bitmap get(String key) {
		return (Bitmap) cache.get(key);
	}

	public static void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	public static void clear() {
		cache.evictAll();
	}
}
