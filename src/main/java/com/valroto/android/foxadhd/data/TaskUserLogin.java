/*
 * Logs a user in by posting a user id, its signature and the signature timestamp as a UTF-8 form
 * from a background task, with an optional fb_id and username. After the offline check, the form
 * is built, posted and parsed into a profile response. On success the result carries the parsed
 * profile under "content" and echoes the uid, signature, timestamp and login flag, so the caller
 * can keep them. On failure it carries only the server's error string.
 */
package com.valroto.android.foxadhd.data;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class TaskUserLogin extends TaskUserBase {

    public static final String REQUEST_UID = "uid";
    public static final String REQUEST_SIGNATURE = "sig";
    public static final String REQUEST_TIMESTAMP = "time";
    public static final String REQUEST_FB_LOGIN = "isfb";
    public static final String REQUEST_FB_ID = "fbid";
    public static final String REQUEST_USERNAME = "user";

    public static final String RESULT_UID = "uid";
    public static final String RESULT_SIGNATURE = "sig";
    public static final String RESULT_TIMESTAMP = "time";
    public static final String RESULT_FB_LOGIN = "isfb";

    @Override
    protected TaskResult doInBackground() {
        TaskResult result;

        if (!isOnline()) {
            result = failed().add("error_message", "Network unavailable");
        } else {
            try {
                final String uid = getStringArg(REQUEST_UID, "");
                final String sig = getStringArg(REQUEST_SIGNATURE, "");
                // The timestamp is an int sent as decimal text; with no argument it defaults to 0
                // and is posted as "0".
                final int time = getIntArg(REQUEST_TIMESTAMP, 0);
                // This flag is never sent to the server; it is only echoed back in a successful
                // result.
                final boolean isFbLogin = getBooleanArg(REQUEST_FB_LOGIN);
                // These two arguments have no default, so they may be null, and each is added to
                // the form only when present.
                final String fbId = getStringArg(REQUEST_FB_ID);
                final String user = getStringArg(REQUEST_USERNAME);
                final String url = getContext().getString(R.string.url_base) + getContext().getString(R.string.url_login);
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
                nvp.add(new BasicNameValuePair("UID", uid));
                nvp.add(new BasicNameValuePair("UIDSignature", sig));
                nvp.add(new BasicNameValuePair("signatureTimestamp", String.valueOf(time)));
                if (fbId != null) {
                    nvp.add(new BasicNameValuePair("fb_id", fbId));
                }
                if (user != null) {
                    nvp.add(new BasicNameValuePair("username", user));
                }
                HttpEntity entity =  new UrlEncodedFormEntity(nvp, HTTP.UTF_8);

                ResponseProfile json = post(url, null, entity, ResponseProfile.class);

                if (json.success) {
                    result = succeeded().add("content", json).add(RESULT_UID, uid).add(RESULT_SIGNATURE, sig).add(RESULT_TIMESTAMP, time).add(RESULT_FB_LOGIN, isFbLogin);
                } else {
                    result = failed().add("error_message", json.error);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // IO failures while posting become a generic network error result rather than an
                // exception.
                result = failed().add("error_message", "Network communication error");
            }

        }
        return result;
    }
}
