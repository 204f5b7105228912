package com.valroto.android.foxadhd;

import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

/**
 * Receives results of content requests
 *
 */
public interface ContentResultListener {
	/**
	 * requestTag names the request that failed, so one listener can handle several requests.
	 */
	public void onDataError(String requestTag, String message, String details);
	public void onContentItem(int responseCode, StandardizedDataItem.ContentType contentType, String mediaUid);
	/**
	 * Passes the callback along, so the listener can carry on the request.
	 */
	public void onVideoInfo(int responseCode, String mediaType, String mediaUID, CallbackVideoInfo callback);
}
