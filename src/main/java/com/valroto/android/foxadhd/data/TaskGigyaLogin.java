/*
 * Signs a user in against the remote account service and returns the parsed reply as a task
 * result. doInBackground reads the email and password arguments and builds a URL-encoded form.
 * mypost sends that form as a POST body; if the reply names a Location, myget fetches that address
 * and keeps following Location headers. The first reply without a Location is parsed by the shared
 * JSON mapper into ResponseGigyaLogin. Every outcome carries the email under RESULT_EMAIL, plus
 * either the response or an error message.
 */
package com.valroto.android.foxadhd.data;

import android.net.Uri;
import android.util.Log;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseGigyaLogin;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class TaskGigyaLogin extends TaskUserBase {
	private static final String TAG = TaskGigyaLogin.class.getName();
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_PASSWORD = "password";
	public static final String RESULT_EMAIL = "email";
	public static final String RESULT_RESPONSE = "response";
	/**
	 * Declares its own error_message key, which hides the constant with the same name and value in
	 * TaskUserBase.
	 */
	public static final String RESULT_ERROR_MESSAGE = "error_message";

	@Override
	protected TaskResult doInBackground() {
		TaskResult resultBundle;
		String apiKey = getContext().getString(R.string.gigya_api_key);
		String loginID = getStringArg(PARAM_EMAIL);
		String password = getStringArg(PARAM_PASSWORD);
		// When isOnline reports false, the task fails at once and no connection is opened.
		if (!isOnline()) {
			resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE, "Network unavailable.");
		}
		else {
			try {
				ResponseGigyaLogin response;
				Uri.Builder form = new Uri.Builder();
				form.appendQueryParameter("apiKey", apiKey);
				form.appendQueryParameter("loginID", loginID);
				form.appendQueryParameter("password", password);

				Log.d(TAG, "starting gigya query");
				response = mypost(getContext().getString(R.string.gigya_url_base) + "accounts.login", form.build().getEncodedQuery(),
						ResponseGigyaLogin.class);
				Log.d(TAG, "received gigya response");
				resultBundle = succeeded().add(RESULT_EMAIL, loginID).add(RESULT_RESPONSE, response);
			} catch (IOException e) {
				// Errors from the JSON mapper are IOExceptions too, so parse failures also end
				// here with the generic message.
				Log.e(TAG, "Login service network error. " + e.getCause());
				resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE, "Error processing the request.");
			}
		}
		return resultBundle;
	}

	// Sends the form as the body of a POST request; a "Location" redirect is followed with myget.
	private ResponseGigyaLogin mypost(String urlString, String body, Class<ResponseGigyaLogin> cls) throws IOException {
		ResponseGigyaLogin result = null;

		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The fixed length is the UTF-8 byte count, not the character count, so an é in the
		// password adds two bytes; the write must match this length exactly.
		byte[] bytes = body.getBytes("UTF-8");
		connection.setFixedLengthStreamingMode(bytes.length);
		OutputStream output = connection.getOutputStream();
		try {
			output.write(bytes);
		} finally {
			output.close();
		}

		// Reading a header sends the request and waits for the reply; a reply with a Location is
		// not parsed here but fetched with a GET starting at count 1.
		String redirectLocation = connection.getHeaderField("Location");
		if (redirectLocation != null) {
			result = myget(redirectLocation, cls, 1);
		}
		else {
			InputStream input = connection.getInputStream();
			try {
				result = getJsonObjectMapper().readValue(input, cls);
			} finally {
				input.close();
			}
		}
		return result;
	}

	// Follows "Location" redirects manually, up to five times.
	private ResponseGigyaLogin myget(String urlString, Class<ResponseGigyaLogin> cls, int redirectCount ) throws IOException {
		ResponseGigyaLogin result = null;

		// mypost starts the count at 1 and each further Location adds 1, so at most five GETs are
		// made; a sixth Location in a row throws here.
		if (redirectCount > 5) {
			throw new IOException("Too many redirects");
		}
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.connect();

		String redirectLocation = connection.getHeaderField("Location");
		if (redirectLocation != null) {
			result = myget(redirectLocation, cls, redirectCount + 1);
		}
		else {
			InputStream input = connection.getInputStream();
			try {
				result = getJsonObjectMapper().readValue(input, cls);
			} finally {
				input.close();
			}
		}
		return result;
	}
}
