/*
 * Keeps bitmaps in an LRU cache, counting both the capacity and each entry in kilobytes.
 */
package com.talletec.android.tsllib;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Cache for bitmaps, sized in kilobytes.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    public BitmapCache(){
        // A 256 MB heap gives 262144 KB, so 32768 KB capacity.
        super(((int) (Runtime.getRuntime().maxMemory()/1024))/8);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap){
        return sizeOfBitmap(key, bitmap);
    }

    protected int sizeOfBitmap(String key, Bitmap bitmap) {
    	return bitmap.getByteCount() / 1024;
    }
}
