package com.valroto.android.foxadhd;

import com.valroto.android.foxadhd.callbacks.CallbackVideoInfo;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

/**
 * Receives results of content requests
 *
 */
public interface ContentResultListener {
	/**
	 * The video and caption URLs of a stream, handed on before the video loads.
	 */
	public void onMediaInfo(String videoUrl, String captionUrl, String captionMimeType);
	public void onContentFailed(int itemId, StandardizedDataItem.ContentType contentType, String error);
	/**
	 * Passes the callback along, so the listener can carry on the request.
	 */
	public void onVideoInfo(int itemId, String smilUrl, String videoUrl, CallbackVideoInfo callback);
}
