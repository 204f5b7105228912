package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskDownloadFile;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading a file.
 */
public abstract class CallbackDownloadFile
{
    /**
     * Groundy picks arguments by key name, so "url", "requestId" and "file" must match what
     * TaskDownloadFile puts in its result.
     */
    @OnSuccess(TaskDownloadFile.class)
    public void receiveFileSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("file") String file)
    {
        onReceiveFileSuccess(url, request_id, file);
    }

    @OnFailure(TaskDownloadFile.class)
    public void receiveFileFailed(@Param("url") String url, @Param("requestId") int request_id, @Param("errorMessage") String error)
    {
    	onReceiveFileFailed(url, request_id, error);
    }
    
    @OnCancel(TaskDownloadFile.class)
    public void receiveFileCancelled(@Param("url") String url, @Param("requestId") int request_id)
    {
    	onReceiveFileCancelled(url, request_id);
    }
    
    /**
     * The task sends the request id with each progress update under "requestId", as in its results.
     */
    @OnProgress(TaskDownloadFile.class)
    public void fileDownloadProgress(@Param("requestId") int request_id, @Param("com.telly.groundy.key.PROGRESS") int progress)
    {
    	onProgressUpdate(request_id, progress);
    }
    
    public abstract void onReceiveFileSuccess(String url, int request_id, String file);

    public abstract void onReceiveFileFailed(String url, int request_id, String error);

    public abstract void onProgressUpdate(int request_id, int progress);
    
    /**
     * Unlike failure, cancel passes no error text, only the url and request id.
     */
    public abstract void onReceiveFileCancelled(String url, int request_id);
}
