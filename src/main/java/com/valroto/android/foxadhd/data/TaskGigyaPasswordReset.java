/*
 * Asks the account service to start a password reset for one email address with a single GET
 * through TaskUserBase.get. It returns the parsed ResponseGigyaPasswordReset together with the
 * email, or a failure with a fixed message.
 */
package com.valroto.android.foxadhd.data;

import android.net.Uri;
import android.util.Log;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseGigyaPasswordReset;
import com.telly.groundy.TaskResult;

import java.io.IOException;

/**
 * Requests a password reset for the given email address.
 */
public class TaskGigyaPasswordReset extends TaskUserBase {
	private static final String TAG = TaskGigyaPasswordReset.class.getName();
	/**
	 * Two minutes, passed to get as the request timeout.
	 */
	private static final int TIMEOUT_MS = 120000;
	public static final String PARAM_EMAIL = "email";
	public static final String RESULT_EMAIL = "email";
	public static final String RESULT_RESPONSE = "response";

	@Override
	protected TaskResult doInBackground() {
		TaskResult resultBundle;
		final String email = getStringArg(PARAM_EMAIL);
		final String apiKey = getContext().getString(R.string.gigya_api_key);

		try {

			// The endpoint name is appended to the base URL resource, and the API key and email
			// travel as query parameters that the builder percent-encodes.
			Uri.Builder query = Uri.parse(getContext().getString(R.string.gigya_url_base) + "accounts.resetPassword").buildUpon();
			query.appendQueryParameter("apiKey", apiKey);
			query.appendQueryParameter("loginID", email);

			final ResponseGigyaPasswordReset response = get(query.toString(), null, TIMEOUT_MS, ResponseGigyaPasswordReset.class);
			resultBundle = succeeded().add(RESULT_EMAIL, email).add(RESULT_RESPONSE, response);
		}
		catch (IOException e) {
			e.printStackTrace();
			// String.valueOf turns a missing exception message into the text null, so the log call
			// always gets a string.
			Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
			resultBundle = failed().add(RESULT_EMAIL, email).add(RESULT_ERROR_MESSAGE, "Error requesting password reset.");
		}

		return resultBundle;
	}
}
