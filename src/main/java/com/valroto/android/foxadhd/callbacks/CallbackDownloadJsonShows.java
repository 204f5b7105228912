/*
 * Passes the outcome of a TaskJsonShows run to three abstract hooks. Groundy calls the annotated
 * method that matches success, failure or cancellation and fills its arguments from the result
 * values under the @Param keys. Each method forwards them unchanged.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskJsonShows;
import com.valroto.android.foxadhd.data.json.StandardizedDataSerialList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading show json data
 */
public abstract class CallbackDownloadJsonShows
{
	/**
	 * Unlike the other json callbacks, success delivers a StandardizedDataSerialList rather than a
	 * StandardizedDataList.
	 */
	@OnSuccess(TaskJsonShows.class)
	public void receiveShowsSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("content") StandardizedDataSerialList content)
	{
    	onReceiveShowsSuccess(url, request_id, content);
	}
	
	/**
	 * Failure and cancellation carry only the url and request id.
	 */
	@OnFailure(TaskJsonShows.class)
	public void receiveShowsFailed(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveShowsFailed(url, request_id);
	}
	
	@OnCancel(TaskJsonShows.class)
	public void receiveShowsCancelled(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveShowsCancelled(url, request_id);
	}
	
	public abstract void onReceiveShowsSuccess(String url, int request_id, StandardizedDataSerialList content);
	
	public abstract void onReceiveShowsFailed(String url, int request_id);
	
	public abstract void onReceiveShowsCancelled(String url, int request_id);
}
