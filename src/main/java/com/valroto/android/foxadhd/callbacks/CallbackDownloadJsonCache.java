/*
 * Forwards the results of a TaskJsonCache run to three abstract hooks for success, failure and
 * cancellation. Groundy selects the annotated method for the outcome and fills its arguments from
 * the result values stored under each @Param key. The url and the request id under "requestId" are
 * passed on every outcome, so a subclass can match a result to the request it made.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskJsonCache;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading json cache.
 */
public abstract class CallbackDownloadJsonCache
{
    /**
     * Only success carries content, as a StandardizedDataList.
     */
    @OnSuccess(TaskJsonCache.class)
	public void receiveCacheSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("content") StandardizedDataList content)
	{
    	onReceiveCacheSuccess(url, request_id, content);
	}

    @OnFailure(TaskJsonCache.class)
	public void receiveCacheFailed(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveCacheFailed(url, request_id);
	}
    
    @OnCancel(TaskJsonCache.class)
	public void receiveCacheCancelled(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveCacheCancelled(url, request_id);
	}
    
    public abstract void onReceiveCacheSuccess(String url, int request_id, StandardizedDataList content);

    public abstract void onReceiveCacheFailed(String url, int request_id);
    
    public abstract void onReceiveCacheCancelled(String url, int request_id);
}
