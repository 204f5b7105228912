/*
 * Passes the outcome of a TaskUserCacheFacebook run to three abstract hooks. Each hook is given
 * the url and request id and, on success, a StandardizedDataList. Groundy calls the annotated
 * method that matches the result and fills its arguments from the values under the @Param keys.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskUserCacheFacebook;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for saving a user's facebook info
 *
 */
public abstract class CallbackJsonCacheFacebook
{
	/**
	 * The request id is read from "request_id" with an underscore, unlike the "requestId" key of
	 * the json download callbacks, so it must match what this task writes.
	 */
	@OnSuccess(TaskUserCacheFacebook.class)
	public void receiveCacheSuccess(@Param("url") String url, @Param("request_id") int request_id, @Param("content") StandardizedDataList content)
	{
    	onReceiveCacheSuccess(url, request_id, content);
	}
	
	@OnFailure(TaskUserCacheFacebook.class)
	public void receiveCacheFailed(@Param("url") String url, @Param("request_id") int request_id)
	{
		onReceiveCacheFailed(url, request_id);
	}
	
	@OnCancel(TaskUserCacheFacebook.class)
	public void receiveCacheCancelled(@Param("url") String url, @Param("request_id") int request_id)
	{
		onReceiveCacheCancelled(url, request_id);
	}
	
	public abstract void onReceiveCacheSuccess(String url, int request_id, StandardizedDataList content);
	
	public abstract void onReceiveCacheFailed(String url, int request_id);
	
	public abstract void onReceiveCacheCancelled(String url, int request_id);
}
