/*
 * Forwards the outcome of a TaskJsonFavorites run to three abstract hooks. Groundy invokes the
 * annotated method for the result and fills each parameter from the value under its @Param key,
 * which must match the key the task writes. The methods add no logic of their own.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskJsonFavorites;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for downloading json data from favorites source
 */
public abstract class CallbackDownloadJsonFavorites
{
    /**
     * On success the StandardizedDataList under "content" reaches the hook with the url and
     * request id.
     */
    @OnSuccess(TaskJsonFavorites.class)
	public void receiveFavoritesSuccess(@Param("url") String url, @Param("requestId") int request_id, @Param("content") StandardizedDataList content)
	{
    	onReceiveFavoritesSuccess(url, request_id, content);
	}

    /**
     * A failure reports no reason, only which url and request failed.
     */
    @OnFailure(TaskJsonFavorites.class)
	public void receiveFavoritesFailed(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveFavoritesFailed(url, request_id);
	}
    
    @OnCancel(TaskJsonFavorites.class)
	public void receiveFavoritesCancelled(@Param("url") String url, @Param("requestId") int request_id)
	{
		onReceiveFavoritesCancelled(url, request_id);
	}

    public abstract void onReceiveFavoritesSuccess(String url, int request_id, StandardizedDataList content);

    public abstract void onReceiveFavoritesFailed(String url, int request_id);
    
    public abstract void onReceiveFavoritesCancelled(String url, int request_id);
}
