/*
 * Receives the results and progress reports of a TaskDownloadFrameSet run and hands each one,
 * unchanged, to an abstract hook named for the outcome. Groundy picks the annotated method
 * matching the report and fills its parameters from the values stored under the @Param keys, so
 * every key here must match the one the task writes.
 */
package com.valroto.android.foxadhd.callbacks;

import android.graphics.Bitmap;

import com.valroto.android.foxadhd.data.TaskDownloadFrameSet;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading a frameset.
 */
public abstract class CallbackDownloadFrameset
{
    /**
     * The request id is read from "request_id", not the "requestId" key that the file and image
     * callbacks use.
     */
    @OnSuccess(TaskDownloadFrameSet.class)
	public void frameSetDownloadSuccess(@Param("request_id") int request_id, @Param("bitmaps") Bitmap[] images, @Param("sample_size") int sample_size)
	{
		onReceiveFramesetSuccess(request_id, images, sample_size);
	}

    /**
     * The error text is read from "failure_reason" rather than "error_message".
     */
    @OnFailure(TaskDownloadFrameSet.class)
	public void frameSetDownloadFailed(@Param("request_id") int request_id, @Param("failure_reason") String error)
	{
		onReceiveFramesetFailed(request_id, error);
	}
    
    @OnCancel(TaskDownloadFrameSet.class)
	public void frameSetDownloadCancelled(@Param("request_id") int request_id)
	{
		onReceiveFramesetCancelled(request_id);
	}

    @OnProgress(TaskDownloadFrameSet.class)
	public void frameSetDownloadProgress(@Param("request_id") int request_id, @Param("com.telly.groundy.key.PROGRESS") int progress)
	{
		onProgressUpdate(request_id, progress);
	}
    
    public abstract void onReceiveFramesetFailed(int request_id, String error);

    public abstract void onProgressUpdate(int request_id, int progress);
    
    public abstract void onReceiveFramesetCancelled(int request_id);
    
    public abstract void onReceiveFramesetSuccess(int request_id, Bitmap[] images, int sample_size);
}
