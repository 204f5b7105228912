/*
 * Relays the outcome of a TaskDownloadImage run to three abstract hooks. Groundy calls the
 * annotated method for success, failure or cancellation and fills its arguments from the result
 * values under the named @Param keys. Each method passes them straight to its hook.
 */
package com.valroto.android.foxadhd.callbacks;

import android.graphics.Bitmap;

import com.valroto.android.foxadhd.data.TaskDownloadImage;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading an image.
 */
public abstract class CallbackDownloadImage
{
    /**
     * On success the hook gets the "file" string together with the Bitmap.
     */
    @OnSuccess(TaskDownloadImage.class)
    public void receiveImageSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("file") String file, @Param("bitmap") Bitmap image)
    {
        onReceiveImageSuccess(url, request_id, file, image);
    }

    /**
     * Failure carries only the url and request id, so the hook gets no error text to show.
     */
    @OnFailure(TaskDownloadImage.class)
    public void receiveImageFailed(@Param("url") String url, @Param("requestId") int request_id)
    {
    	onReceiveImageFailed(url, request_id);
    }
    
    @OnCancel(TaskDownloadImage.class)
    public void receiveImageCancelled(@Param("url") String url, @Param("requestId") int request_id)
    {
    	onReceiveImageCancelled(url, request_id);
    }

    public abstract void onReceiveImageFailed(String url, int request_id);
    
    public abstract void onReceiveImageCancelled(String url, int request_id);
    
    public abstract void onReceiveImageSuccess(String url, int request_id, String file, Bitmap image);
}
