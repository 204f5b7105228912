package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.bellatix.support.a.d;
import com.github.bellatix.support.a.e;
import com.github.bellatix.support.a.h;
import com.telly.groundy.GroundyTask;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

/**
 * Shared base for user and account tasks: JSON parsing with one shared mapper and HTTP helpers
 * that accept only status 200.
 */
public abstract class TaskUserBase extends GroundyTask {
	private static final String TAG = TaskUserBase.class.getName();
	private static final ObjectMapper sObjectMapper = new ObjectMapper();
	public static final String RESULT_ERROR_MESSAGE = "error_message";

	protected static ObjectMapper getJsonObjectMapper() {
		return sObjectMapper;
	}

	/**
	 * A timeout of zero or less leaves the client default; null httpParams keeps the default
	 * client parameters.
	 */
	protected <T> T get(String requestUrl, HttpParams httpParams, int timeout, Class<T> responseClass)
			throws IOException {

		final d webBuilder = new d(getContext());
		if (httpParams != null) {
			webBuilder.c().setParams(httpParams);
		}

		e requestBuilder = webBuilder.a(requestUrl);
		if (timeout > 0) {
			requestBuilder.a(timeout);
		}

		// Only 200 is accepted as a successful status.
		final h response = requestBuilder.a(new Integer[]{HttpStatus.SC_OK}).a();

		return sObjectMapper.readValue(response.a(), responseClass);
	}

	/**
	 * The form is sent with Content-Type set to URL-encoded, and only status 200 is accepted.
	 */
	protected <T> T post(String url, HttpParams httpParams, HttpEntity payload, Class<T> responseClass)
			throws IOException {
		final d webBuilder = new d(getContext());
		webBuilder.a("Content-Type", "application/x-www-form-urlencoded");
		if (httpParams != null) {
			webBuilder.c().setParams(httpParams);
		}

		Log.d(TAG, url);
		Log.d(TAG, payload.toString());

		final h response = webBuilder.a(url, payload).a(new Integer[]{HttpStatus.SC_OK}).a();

		Log.d(TAG, response.c());

		return sObjectMapper.readValue(response.a(), responseClass);
	}

}
