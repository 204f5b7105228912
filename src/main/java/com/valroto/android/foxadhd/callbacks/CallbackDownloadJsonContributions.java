/*
 * Relays the outcome of a TaskJsonContributions run to three abstract hooks. Groundy calls the
 * annotated method matching success, failure or cancellation and fills its arguments from the
 * result values under the @Param keys. Each method forwards them unchanged, always including the
 * url and the request id read from "requestId".
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskJsonContributions;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading json data from contributions source
 */
public abstract class CallbackDownloadJsonContributions
{
    @OnSuccess(TaskJsonContributions.class)
	public void receiveContributionsSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("content") StandardizedDataList content)
	{
    	onReceiveContributionsSuccess(url, request_id, content);
	}
    
    /**
     * Failure and cancellation pass just the url and request id; no error text is read from the
     * result.
     */
    @OnFailure(TaskJsonContributions.class)
	public void receiveContributionsFailed(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveContributionsFailed(url, request_id);
	}
    
    @OnCancel(TaskJsonContributions.class)
	public void receiveContributionsCancelled(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveContributionsCancelled(url, request_id);
	}

    public abstract void onReceiveContributionsSuccess(String url, int request_id, StandardizedDataList content);

    public abstract void onReceiveContributionsFailed(String url, int request_id);
    
    public abstract void onReceiveContributionsCancelled(String url, int request_id);
}
