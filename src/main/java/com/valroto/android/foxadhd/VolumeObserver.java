/*
 * Watches the system setting for music stream volume and calls onContentChanged on the given
 * content list whenever it changes. register creates and registers the observer, returning null
 * when the setting has no URI, and unregister accepts that null.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

class VolumeObserver extends ContentObserver {

	private static final String TAG = VolumeObserver.class.getName();

    private final AbstractContentList callback;

    public static VolumeObserver register(Context context, AbstractContentList callback) {
    	VolumeObserver result = null;
        // Finds the settings URI for the music stream's volume by indexing the volume setting
        // names with the stream type.
        Uri observed = Settings.System.getUriFor(Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]);
        if (observed != null) {
            // new Handler binds to the calling thread's looper, so register must run on a thread
            // that has one, and changes are delivered on that thread.
            result = new VolumeObserver(new Handler(), callback);
            context.getContentResolver().registerContentObserver(observed, false, result);
        }

        return result;
    }

    public static void unregister(Context context, VolumeObserver observer) {
        if (observer != null) {        	
        	context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    public VolumeObserver(Handler handler, AbstractContentList callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
       // Callers that give no URI are routed to the two-argument form with a null URI.
       this.onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
    	
    	Log.v(TAG, "Settings change detected");
    	callback.onContentChanged();
    }

}
