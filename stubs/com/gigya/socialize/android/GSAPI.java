// Stand-in for Gigya's GSAPI (com.gigya.socialize.android) as this app calls it; it signs no one in.
// Protocol: each call is an HTTP POST of its params plus "apiKey" as form fields to <base><method>,
// <base> being the app's string "gigya_url_base" (login is "socialize.login", logout "socialize.logout").
// The JSON answer (errorCode, errorMessage, errorDetails, data fields) is the GSResponse handed to the
// listener on the main thread; no JSON answer gives errorCode 500026. useHTTPS is ignored.
package com.gigya.socialize.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GSAPI {
    private static final String TAG = GSAPI.class.getName();
    /** Gigya's code for a request that got no answer. */
    private static final int NETWORK_ERROR = 500026;
    /** One thread for all calls, so they reach the service in the order they were made. */
    private static final ExecutorService network = Executors.newSingleThreadExecutor();

    private final String apiKey;
    private final String base;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GSAPI(String apiKey, Context context) {
        this.apiKey = apiKey;
        // Unlike Gigya's GSAPI, which builds its URLs from the Gigya API domain, this stub needs
        // the app string gigya_url_base; without it, getString throws Resources.NotFoundException.
        this.base = context.getString(context.getResources().getIdentifier("gigya_url_base", "string",
                context.getPackageName()));
    }

    public void login(GSObject params, GSResponseListener listener, Object context) {
        sendRequest("socialize.login", params, true, listener, context);
    }

    public void logout() {
        sendRequest("socialize.logout", new GSObject(), true, null, null);
    }

    public void sendRequest(final String method, final GSObject params, boolean useHTTPS,
            final GSResponseListener listener, final Object context) {
        network.execute(new Runnable() {
            @Override
            public void run() {
                final GSResponse response = post(method, params);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGSResponse(method, response, context);
                        }
                    });
                }
            }
        });
    }

    private GSResponse post(String method, GSObject params) {
        String url = base + method;
        Uri.Builder form = new Uri.Builder();
        for (String key : params.getKeys()) {
            form.appendQueryParameter(key, params.getString(key, null));
        }
        form.appendQueryParameter("apiKey", apiKey);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = form.build().getEncodedQuery().getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
            String answer = read(connection.getInputStream());
            return new GSResponse(new JSONObject(answer), "POST " + url + " -> " + answer);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "POST " + url + " failed", e);
            Map<String, Object> answer = new HashMap<String, Object>();
            answer.put("errorCode", NETWORK_ERROR);
            answer.put("errorMessage", "Network error");
            answer.put("errorDetails", e.toString());
            return new GSResponse(new JSONObject(answer), "POST " + url + " -> " + e);
        }
    }

    private static String read(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
