/*
 * Asks the app's server, with one GET through TaskUserBase.get, for a short link to a media item
 * at a start time. It returns the link under RESULT_BITLY_URL, or the server's error under
 * RESULT_ERROR_MESSAGE.
 */
package com.valroto.android.foxadhd.data;

import android.net.Uri;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseBitlyUrl;
import com.telly.groundy.TaskResult;

import java.io.IOException;

public class TaskMakeBitlyLink extends TaskUserBase {
	public static final String REQUEST_MEDIA_TYPE = "media_type";
	public static final String REQUEST_MEDIA_ID = "media_id";
	public static final String REQUEST_START_TIME = "start_time";
	public static final String RESULT_BITLY_URL = "bitly_url";

	/**
	 * Eight seconds for the request.
	 */
	private static final int TIMEOUT_MS = 8000;

	@Override
	protected TaskResult doInBackground() {
		TaskResult resultBundle;
		if (!isOnline()) {
			resultBundle = failed().add(RESULT_ERROR_MESSAGE, "Network unavailable");
		}
		else {
			String mediaType = getStringArg(REQUEST_MEDIA_TYPE);
			// A missing id defaults to 0, so the request is still sent, with media_id=0.
			int mediaId = getIntArg(REQUEST_MEDIA_ID, 0);
			// The start time is sent with an ms suffix; for example, 90000 goes out as
			// media_start=90000ms, and a missing value as 0ms.
			int startTime = getIntArg(REQUEST_START_TIME, 0);
			Uri baseUri = Uri.parse(getContext().getString(R.string.url_base) + getContext().getString(R.string.url_make_bitly));
			try {
				ResponseBitlyUrl response = get(baseUri.buildUpon()
						.appendQueryParameter("media_type", mediaType)
						.appendQueryParameter("media_id", String.valueOf(mediaId))
						.appendQueryParameter("media_start", String.valueOf(startTime) + "ms").toString(), null,
						TIMEOUT_MS, ResponseBitlyUrl.class);
				// A reply with success set to false becomes a failure carrying the server's own
				// error text.
				if (response.success) {
					resultBundle = succeeded().add(RESULT_BITLY_URL, response.bitly_url);
				}
				else {
					resultBundle = failed().add(RESULT_ERROR_MESSAGE, response.error);
				}
			} catch (IOException e) {
				e.printStackTrace();
				resultBundle = failed().add(RESULT_ERROR_MESSAGE, "Network communication error");
			}
		}
		return resultBundle;
	}
}
