/*
 * Creates an account in three requests that must run in order. A GET checks that the email is free
 * as a login ID, a GET to the init endpoint yields a registration token, and a POST registers the
 * user with that token and a profile holding the nickname. Each step ends the chain on a nonzero
 * error code, and every failure carries the email, a message and an error code under
 * RESULT_ERROR_CODE. Only a final code of 0 or 206002 counts as success, and that result carries
 * the parsed ResponseGigyaReg.
 */
package com.valroto.android.foxadhd.data;

import android.net.Uri;
import android.util.Log;

import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.ResponseGigyaNameAvail;
import com.valroto.android.foxadhd.data.json.ResponseGigyaReg;
import com.valroto.android.foxadhd.data.json.ResponseGigyaRegInit;
import com.telly.groundy.TaskResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class TaskGigyaRegistration extends TaskUserBase {
	private static final String TAG = TaskGigyaRegistration.class.getName();

	private static final String URL_NAME_AVAIL = "accounts.isAvailableLoginID";
	private static final String URL_REG_INIT = "accounts.initRegistration";
	private static final String URL_REG = "accounts.register";
	private static final int GIGYA_ERROR_SUCCESS = 0;
	// Treated as success below, so an account still awaiting verification is reported as created.
	private static final int GIGYA_ERROR_ACCOUNT_CREATED_PENDING_VERIFICATION = 206002;
	// Never read from a reply; it is reported when the check returns code 0 but says the name is
	// taken.
	private static final int GIGYA_ERROR_LOGINID_EXISTS = 403043;

	private static final int TIMEOUT_MS = 20000;

	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_NICKNAME = "nickname";
	public static final String RESULT_EMAIL = "email";
	public static final String RESULT_RESPONSE = "response";
	public static final String RESULT_ERROR_CODE = "errorCode";

	// Jackson serializes this from its public field, so the nickname Kit becomes the profile JSON
	// {"firstName":"Kit"}.
	public static class UserProfile {
		public String firstName;

		public UserProfile() {}

		public UserProfile(String firstName) {
			this.firstName = firstName;
		}
	}

	@Override
	protected TaskResult doInBackground() {
		TaskResult resultBundle;
		String apiKey = getContext().getString(R.string.gigya_api_key);
		String loginID = getStringArg(PARAM_EMAIL);
		String password = getStringArg(PARAM_PASSWORD);
		String nickname = getStringArg(PARAM_NICKNAME);

		try {

			// first check that the requested login name is ok

			Uri.Builder query = Uri.parse(getContext().getString(R.string.gigya_url_base) + URL_NAME_AVAIL).buildUpon();
			query.appendQueryParameter("apiKey", apiKey);
			query.appendQueryParameter("loginID", loginID);

			final ResponseGigyaNameAvail check = get(query.toString(), null, TIMEOUT_MS, ResponseGigyaNameAvail.class);
			Log.d(TAG, String.format("Gigya name availability check: %s %s (%d) %s", check.isAvailable ? "avail" : "unavail",
					check.errorMessage, check.errorCode, check.errorDetails));
			// A service error takes precedence over availability: a nonzero code from the check is
			// passed on unchanged, while code 0 with isAvailable false is reported as
			// GIGYA_ERROR_LOGINID_EXISTS.
			if (check.errorCode != GIGYA_ERROR_SUCCESS) {
				resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE,
						"Unable to create an account due to an error.").add(RESULT_ERROR_CODE, check.errorCode);
			}
			else if (!check.isAvailable) {
				resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE,
						"Username is not available. Please select another.").add(RESULT_ERROR_CODE, GIGYA_ERROR_LOGINID_EXISTS);
			}

			else {
				// init registration to obtain a registration token
				query = Uri.parse(getContext().getString(R.string.gigya_url_base) + URL_REG_INIT).buildUpon();
				query.appendQueryParameter("apiKey", apiKey);
				final ResponseGigyaRegInit init = get(query.toString(), null, TIMEOUT_MS, ResponseGigyaRegInit.class);
				Log.d(TAG, String.format("Gigya init response: %s %s (%d) %s", (init.regToken != null && init.regToken.length() > 0)
						? "ok" : "ng", init.errorMessage, init.errorCode, init.errorDetails));
				// A zero error code is not enough on its own; a missing or empty token also fails,
				// and in that case the result carries code 0.
				if (init.errorCode != GIGYA_ERROR_SUCCESS || init.regToken == null || init.regToken.length() == 0) {
					resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE,
							"Unable to create an account due to an error.").add(RESULT_ERROR_CODE, init.errorCode);
				}
				else {
					// now register the user
					List<NameValuePair> form = new ArrayList<NameValuePair>(7);
					// The list's capacity of 7 matches the seven fields added here.
					form.add(new BasicNameValuePair("apiKey", apiKey));
					form.add(new BasicNameValuePair("email", loginID));
					form.add(new BasicNameValuePair("password", password));
					form.add(new BasicNameValuePair("regToken", init.regToken));
					form.add(new BasicNameValuePair("finalizeRegistration", "true"));
					form.add(new BasicNameValuePair("profile", getJsonObjectMapper().writeValueAsString(new UserProfile(nickname))));
					// A fixed JSON object that sets terms to the string true, sent as the data
					// field.
					form.add(new BasicNameValuePair("data", "{\"terms\":\"true\"}"));
					final ResponseGigyaReg response = post(getContext().getString(R.string.gigya_url_base) + URL_REG, null, new UrlEncodedFormEntity(form, HTTP.UTF_8),
							ResponseGigyaReg.class);
					Log.d(TAG, String.format("Gigya reg response: %s (%d) %s", response.errorMessage, response.errorCode, response.errorDetails));
					// 206002 passes just like 0, so both codes return the response; any other code
					// fails with that code attached.
					if (response.errorCode != GIGYA_ERROR_SUCCESS
							&& response.errorCode != GIGYA_ERROR_ACCOUNT_CREATED_PENDING_VERIFICATION) {
						resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE,
								"Unable to create an account due to an error.").add(RESULT_ERROR_CODE, response.errorCode);
					}
					else {
						resultBundle = succeeded().add(RESULT_EMAIL, loginID).add(RESULT_RESPONSE, response);
					}
				}
			}
		}
		catch (IOException e) {
			// Network errors and JSON parse errors both land here, and -1 stands in as the error
			// code because no service code is available.
			e.printStackTrace();
			Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
			resultBundle = failed().add(RESULT_EMAIL, loginID).add(RESULT_ERROR_MESSAGE, "Unable to create an account due to an error.")
					.add(RESULT_ERROR_CODE, -1);
		}

		return resultBundle;
	}
}
