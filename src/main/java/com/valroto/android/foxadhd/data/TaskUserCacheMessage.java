/*
 * Posts a user's comment for a media type to the server as a UTF-8 form from a background task,
 * and reports the outcome as a task result. An offline check runs first, so no request is tried
 * without a network. Otherwise the arguments are read, encoded and posted, and the parsed
 * response's success flag chooses between a succeeded and a failed result.
 */
package com.valroto.android.foxadhd.data;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseCacheComment;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class TaskUserCacheMessage extends TaskUserBase {

    public static final String REQUEST_UID = "uid";
    public static final String REQUEST_MEDIA_TYPE = "media_type";
    public static final String REQUEST_COMMENT = "comment";

    public static final String RESULT_MEDIA_TYPE = "media_type";

    @Override
    protected TaskResult doInBackground() {
        TaskResult result;

        // Offline results carry only the error message and not the media type, so callers cannot
        // expect RESULT_MEDIA_TYPE on every failure.
        if (!isOnline()) {
            result = failed().add("error_message", "Network unavailable");
        } else {
            final String uid = getStringArg(REQUEST_UID, "");
            final String mediaType = getStringArg(REQUEST_MEDIA_TYPE, "");
            final String comment = getStringArg(REQUEST_COMMENT, "");
            // The endpoint is the base URL resource followed by the cache-comment path resource,
            // both read from the task's context.
            final String url = getContext().getString(R.string.url_base) + getContext().getString(R.string.url_cache_comment);

            try {
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
                // The form key is upper-case UID, unlike the lower-case argument key it is read
                // from.
                nvp.add(new BasicNameValuePair("UID", uid));
                nvp.add(new BasicNameValuePair(REQUEST_MEDIA_TYPE, mediaType));
                nvp.add(new BasicNameValuePair(REQUEST_COMMENT, comment));
                HttpEntity entity =  new UrlEncodedFormEntity(nvp, HTTP.UTF_8);
                ResponseCacheComment json = post(url, null, entity,
                        ResponseCacheComment.class);

                if (json.success) {
                    result = succeeded().add(RESULT_MEDIA_TYPE, mediaType);
                } else {
                    // The server's numeric error code becomes the error message text, so code 3
                    // comes back as the string "3".
                    result = failed().add(RESULT_MEDIA_TYPE, mediaType).add("error_message", String.valueOf(json.error_code));
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = failed().add(RESULT_MEDIA_TYPE, mediaType).add("error_message", "Network communication error");
            }
        }
        return result;
    }
}
