/*
 * Fetches content for the session user, trying a copy on disk first. doInBackground picks the
 * storage directory from the max age and derives a file name from the URL through TaskUtils. When
 * that file exists and is still fresh, it is read; otherwise the task posts the username and the
 * comma-joined friend IDs from UserSession and writes the reply to the same file. Either way, the
 * DataCache passes through StandardizeMapper.map before it is returned under PARAM_RESULT_CONTENT.
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.UserSession;
import com.valroto.android.foxadhd.data.json.DataCache;
import com.valroto.android.foxadhd.data.json.StandardizeMapper;
import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * TaskUserCacheFacebook posts the current user's ID and friend list to a content URL, caches the response and
 * returns it parsed as a DataCache object.  A still valid cached copy is returned without a request.
 */
public class TaskUserCacheFacebook extends TaskUserBase {
	private static final String TAG = TaskUserCacheFacebook.class.getName();
	private static final ObjectMapper sObjectMapper = new ObjectMapper();

	/**
	 * 12 × 60 × 60 × 1000 = 43,200,000 ms, which fits in an int before widening to long; it is
	 * used when no max age argument is given.
	 */
	public static final long CACHE_EXPIRATION_TIME_MS = 12 * 60 * 60 * 1000;	// 12 hours
	public static final String PARAM_REQUEST_ID = "request_id";                 // both input & output
	public static final String PARAM_URL = "url";                               // both input & output
	public static final String PARAM_CACHE_MAX_AGE_MS = "cache_max_age_ms";
	public static final String PARAM_RESULT_CONTENT = "content";
	public static final String PARAM_RESULT_ERROR_MESSAGE = "error_message";
	/**
	 * These are aliases, so the request id and URL come back under the same keys they were passed
	 * in with.
	 */
	public static final String PARAM_RESULT_REQUEST_ID = PARAM_REQUEST_ID;
	public static final String PARAM_RESULT_REQUESTED_URL = PARAM_URL;

	@Override
	protected TaskResult doInBackground() {
		TaskResult resultData;

		// When isOnline reports false, the task fails before any cache lookup.
		if (!isOnline()) {
			resultData = failed().add(PARAM_RESULT_ERROR_MESSAGE, "Network unavailable");
		}
		else {
			String url = getStringArg(PARAM_URL);
			long cacheMaxAgeMs = getLongArg(PARAM_CACHE_MAX_AGE_MS, CACHE_EXPIRATION_TIME_MS);
			// Defaults to -1 when no request id was passed.
			int requestId = getIntArg(PARAM_REQUEST_ID, -1);

			try {
				// a max age of -1 keeps the content in permanent storage
				File dir = (cacheMaxAgeMs != ContentServiceManagement.CACHE_AGE_FOREVER) ? getContext().getCacheDir() : getContext().getFilesDir();

				String filename = TaskUtils.getCacheFilename(url);
				// A null file name from TaskUtils skips the cache lookup, so the branch below
				// makes the request.
				boolean cacheAvailable = (filename != null && TaskUtils.isCached(dir, filename));
				if (cacheAvailable && (TaskUtils.isUnexpired(dir, filename, cacheMaxAgeMs) || !isOnline())) {
					Log.d(TAG, "retrieving cached content " + filename);
					final DataCache dataCache = sObjectMapper.readValue(new File(dir, filename), DataCache.class);
					// A cache hit returns only the content, without the request id and URL keys
					// that a fresh reply carries.
					resultData = succeeded().add(PARAM_RESULT_CONTENT, StandardizeMapper.map(dataCache));
				}
				else if (isOnline()) {
					List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

					UserSession userSession = UserSession.getInstance();
					parameters.add(new BasicNameValuePair("UID", userSession.getUsername()));

					// Joins the friend IDs with commas and no spaces; for example, u1, u2 and u3
					// become u1,u2,u3, and no friends gives an empty value.
					StringBuilder friendList = new StringBuilder();
					for (String friendUid : userSession.getFriends()) {
						if (friendList.length() > 0) {
							friendList.append(",");
						}
						friendList.append(friendUid);
					}

					Log.v(TAG, "friends: " + friendList.toString());

					parameters.add(new BasicNameValuePair("friends", friendList.toString()));

					final UrlEncodedFormEntity encodedForm = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
					final DataCache dataCache = post(url, null, encodedForm, DataCache.class);

					try {
						// A null filename means there is no cache file to write.
						if (filename != null) {
							sObjectMapper.writeValue(new File(dir, filename), dataCache);
						}
					} catch (IOException e) {
						Log.e(TAG, "Unable to write friends' cache contents.", e);
					}

					resultData = succeeded().add(PARAM_RESULT_CONTENT, StandardizeMapper.map(dataCache)).add(PARAM_RESULT_REQUEST_ID,
							requestId).add(PARAM_RESULT_REQUESTED_URL, url);
				}
				else {
					resultData = failed().add(PARAM_RESULT_ERROR_MESSAGE, "Network unavailable.").add(PARAM_RESULT_REQUEST_ID, requestId)
							.add(PARAM_RESULT_REQUESTED_URL, url);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Reached for a failed post, an unparsable reply or an unreadable cache file.
				resultData = failed().add(PARAM_RESULT_ERROR_MESSAGE, "Network communication error").add(PARAM_RESULT_REQUEST_ID,
						requestId).add(PARAM_RESULT_REQUESTED_URL, url);
			}
		}

		return resultData;
	}

}
