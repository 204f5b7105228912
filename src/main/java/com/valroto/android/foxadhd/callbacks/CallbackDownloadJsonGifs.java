/*
 * Delivers the result of a TaskJsonGifs run to one of three abstract hooks. Groundy calls the
 * annotated method that matches success, failure or cancellation and fills its arguments from the
 * values under the @Param keys. Each method passes them through as they are.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskJsonGifs;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading json data from gif source
 */
public abstract class CallbackDownloadJsonGifs
{
    /**
     * Only the success path carries content, a StandardizedDataList read from "content".
     */
    @OnSuccess(TaskJsonGifs.class)
	public void receiveGifsSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("content") StandardizedDataList content)
	{
    	onReceiveGifsSuccess(url, request_id, content);
	}

    @OnFailure(TaskJsonGifs.class)
	public void receiveGifsFailed(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveGifsFailed(url, request_id);
	}
    
    /**
     * Cancellation, like failure, reports just the url and request id.
     */
    @OnCancel(TaskJsonGifs.class)
	public void receiveGifsCancelled(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveGifsCancelled(url, request_id);
	}

    public abstract void onReceiveGifsSuccess(String url, int request_id, StandardizedDataList content);

    public abstract void onReceiveGifsFailed(String url, int request_id);
    
    public abstract void onReceiveGifsCancelled(String url, int request_id);
}
