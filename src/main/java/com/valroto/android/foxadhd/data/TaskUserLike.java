/*
 * Records a like for a media item by posting the user id, media type and media id as a UTF-8 form
 * from a background task. An offline check short-circuits to a failure; otherwise the parsed
 * response's success flag chooses the result. Unlike the comment tasks, no result carries the
 * media type or id, only an error message on failure.
 */
package com.valroto.android.foxadhd.data;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseLike;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class TaskUserLike extends TaskUserBase {

    public static final String REQUEST_UID = "uid";
    public static final String REQUEST_MEDIA_TYPE = "media_type";
    public static final String REQUEST_MEDIA_ID = "media_id";

    @Override
    protected TaskResult doInBackground() {
        TaskResult result;

        if (!isOnline()) {
            result = failed().add("error_message", "Network unavailable");
        } else {
            final String uid = getStringArg(REQUEST_UID, "");
            final String mediaType = getStringArg(REQUEST_MEDIA_TYPE, "");
            // A missing media id defaults to 0 and is still sent, as "0".
            final int mediaId = getIntArg(REQUEST_MEDIA_ID, 0);
            final String url = getContext().getString(R.string.url_base) + getContext().getString(R.string.url_like);

            try {
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
                nvp.add(new BasicNameValuePair("UID", uid));
                nvp.add(new BasicNameValuePair(REQUEST_MEDIA_TYPE, mediaType));
                nvp.add(new BasicNameValuePair(REQUEST_MEDIA_ID, String.valueOf(mediaId)));
                HttpEntity entity =  new UrlEncodedFormEntity(nvp, HTTP.UTF_8);
                ResponseLike json = post(url, null, entity, ResponseLike.class);

                if (json.success) {
                    result = succeeded();
                } else {
                    // Here the failure message is the server's error string taken as is, not a
                    // numeric code.
                    result = failed().add("error_message", json.error);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException is logged and reported as a generic network error instead of
                // propagating.
                result = failed().add("error_message", "Network communication error");
            }

        }
        return result;
    }
}
