/*
 * Posts a comment on one media item, named by type and numeric id, to the server as a UTF-8 form
 * from a background task. After an offline check, the arguments are read with defaults (empty
 * strings, id 0), sent, and the response's success flag decides the result. Both the success and
 * server-failure results echo the media type and id, so the caller can match the outcome to the
 * item it commented on.
 */
package com.valroto.android.foxadhd.data;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseComment;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class TaskUserComment extends TaskUserBase {

    public static final String REQUEST_UID = "uid";
    public static final String REQUEST_MEDIA_TYPE = "media_type";
    public static final String REQUEST_MEDIA_ID = "media_id";
    public static final String REQUEST_COMMENT = "comment";

    public static final String RESULT_MEDIA_TYPE = "media_type";
    public static final String RESULT_MEDIA_ID = "media_id";

    @Override
    protected TaskResult doInBackground() {
        TaskResult result;

        if (!isOnline()) {
            result = failed().add("error_message", "Network unavailable");
        } else {
            final String uid = getStringArg(REQUEST_UID, "");
            final String mediaType = getStringArg(REQUEST_MEDIA_TYPE, "");
            // A missing media id defaults to 0 and is still posted, as "0".
            final int mediaId = getIntArg(REQUEST_MEDIA_ID, 0);
            final String comment = getStringArg(REQUEST_COMMENT, "");
            final String url = getContext().getString(R.string.url_base) + getContext().getString(R.string.url_comment);

            try {
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(4);
                nvp.add(new BasicNameValuePair("UID", uid));
                nvp.add(new BasicNameValuePair(REQUEST_MEDIA_TYPE, mediaType));
                // The integer id is posted as decimal text, so 42 becomes "42".
                nvp.add(new BasicNameValuePair(REQUEST_MEDIA_ID, String.valueOf(mediaId)));
                nvp.add(new BasicNameValuePair(REQUEST_COMMENT, comment));
                HttpEntity entity =  new UrlEncodedFormEntity(nvp, HTTP.UTF_8);
                ResponseComment json = post(url, null, entity, ResponseComment.class);

                if (json.success) {
                    result = succeeded().add(RESULT_MEDIA_TYPE, mediaType).add(RESULT_MEDIA_ID, mediaId);
                } else {
                    // A server-side failure reports the numeric error code, as text, in
                    // error_message.
                    result = failed().add(RESULT_MEDIA_TYPE, mediaType).add(RESULT_MEDIA_ID, mediaId).add("error_message", String.valueOf(json.error_code));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from the post is logged and turned into a failed result instead
                // of being propagated, and it still echoes the media type and id.
                result = failed().add(RESULT_MEDIA_TYPE, mediaType).add(RESULT_MEDIA_ID, mediaId).add("error_message", "Network communication error");
            }

        }
        return result;
    }
}
