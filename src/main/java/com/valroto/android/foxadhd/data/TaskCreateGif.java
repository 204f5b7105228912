/*
 * Posts GIF-creation parameters as a UTF-8 URL-encoded form to the url_base plus url_create_gif
 * address and returns the parsed ResponseCreateGif. Offline devices fail immediately without
 * building the form. A response with success false fails with the service's error text.
 * IOExceptions from encoding or posting become a generic network message. Every failure carries
 * its text under "error_message".
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseCreateGif;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Calls the creategif service to generate an animated GIF.
 *
 */
public class TaskCreateGif extends TaskUserBase {
    /**
     * These are task argument keys, not form field names; the form uses names such as UID,
     * file_base and crop_x.
     */
    public static final String REQUEST_UID = "uid";
    public static final String REQUEST_FRAMESET = "frameset";
    public static final String REQUEST_START_FRAME = "startFrame";
    public static final String REQUEST_END_FRAME = "endFrame";
    public static final String REQUEST_X = "x";
    public static final String REQUEST_Y = "y";
    /**
     * Despite the key name "width", this single value is sent as crop_dimensions.
     */
    public static final String REQUEST_DIM = "width";
    public static final String REQUEST_UPPER_TEXT = "upperText";
    public static final String REQUEST_LOWER_TEXT = "lowerText";

    public static final String PARAM_RESULT_CONTENT = "content";

    private static final String TAG = TaskCreateGif.class.getName();

    @Override
    protected TaskResult doInBackground() {
        TaskResult result;
        if (!isOnline()) {
            result = failed().add("error_message", "Network unavailable");
        } else {
            // String arguments default to an empty string, which the form code below treats as
            // absent for the optional fields.
            String uid = getStringArg(REQUEST_UID, "");
            String frameset = getStringArg(REQUEST_FRAMESET, "");
            int startFrame = getIntArg(REQUEST_START_FRAME);
            int endFrame = getIntArg(REQUEST_END_FRAME);
            int x = getIntArg(REQUEST_X);
            int y = getIntArg(REQUEST_Y);
            int width = getIntArg(REQUEST_DIM);
            String upperText = getStringArg(REQUEST_UPPER_TEXT, "");
            String lowerText = getStringArg(REQUEST_LOWER_TEXT, "");

            String url = getContext().getString(R.string.url_base) + getContext().getString(R.string.url_create_gif);
            UrlEncodedFormEntity body;
            try {
                List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                // UID, upper text and lower text are sent only when non-empty. The frame, crop and
                // file_base fields are always sent; a missing frameset, for example, sends
                // file_base as an empty value.
                if (uid.length() > 0) {
                    formParams.add(new BasicNameValuePair("UID", uid));
                }
                formParams.add(new BasicNameValuePair("file_base", frameset));
                formParams.add(new BasicNameValuePair("start_frame", String.valueOf(startFrame)));
                formParams.add(new BasicNameValuePair("end_frame", String.valueOf(endFrame)));
                formParams.add(new BasicNameValuePair("crop_x", String.valueOf(x)));
                formParams.add(new BasicNameValuePair("crop_y", String.valueOf(y)));
                formParams.add(new BasicNameValuePair("crop_dimensions", String.valueOf(width)));
                if (upperText.length() > 0) {
                    formParams.add(new BasicNameValuePair("upper_text_field", upperText));
                }
                if (lowerText.length() > 0) {
                    formParams.add(new BasicNameValuePair("lower_text_field", lowerText));
                }

                // Encoding the form as UTF-8 keeps non-ASCII caption text intact.
                body = new UrlEncodedFormEntity(formParams, "UTF-8");

                // Logs every form field at verbose level, including UID and caption text.
                for (NameValuePair param : formParams) {
                    Log.v(TAG, param.getName() + ":" + param.getValue() + ", ");
                }

                // post comes from TaskUserBase and deserializes the response body into
                // ResponseCreateGif.
                ResponseCreateGif responseCreateGif = post(url, null, body, ResponseCreateGif.class);

                // On success the whole response object is returned under PARAM_RESULT_CONTENT.
                if (responseCreateGif.success) {
                    result = succeeded().add(PARAM_RESULT_CONTENT, responseCreateGif);
                } else {
                    // The service's own error field is passed through unchanged, and it may be
                    // null.
                    result = failed().add("error_message", responseCreateGif.error);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // This generic message replaces the exception's own text.
                result = failed().add("error_message", "Network communication error");
            }
        }
        return result;
    }
}
