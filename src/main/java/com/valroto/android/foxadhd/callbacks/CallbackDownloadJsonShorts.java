/*
 * Sends the outcome of a TaskJsonShorts run to three abstract hooks. Groundy calls whichever
 * annotated method matches the result and fills each parameter from the result value under its
 * @Param key. The methods forward these unchanged, so a key renamed here must be renamed in the
 * task too.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskJsonShorts;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading json data from short source
 */
public abstract class CallbackDownloadJsonShorts
{
    /**
     * Success adds the StandardizedDataList stored under "content" to the url and request id.
     */
    @OnSuccess(TaskJsonShorts.class)
	public void receiveShortsSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("content") StandardizedDataList content)
	{
    	onReceiveShortsSuccess(url, request_id, content);
	}
    
    @OnFailure(TaskJsonShorts.class)
	public void receiveShortsFailed(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveShortsFailed(url, request_id);
	}
    
    @OnCancel(TaskJsonShorts.class)
	public void receiveShortsCancelled(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveShortsCancelled(url, request_id);
	}

    public abstract void onReceiveShortsSuccess(String url, int request_id, StandardizedDataList content);

    public abstract void onReceiveShortsFailed(String url, int request_id);
    
    public abstract void onReceiveShortsCancelled(String url, int request_id);
}
