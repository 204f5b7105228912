/*
 * Shared base for the network tasks. get and post send a request through a RequestBuilder made for
 * the task's context and list only status 200 as accepted. They parse the reply stream into the
 * requested class with one static Jackson mapper, which subclasses also reach through
 * getJsonObjectMapper.
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.bellatix.support.a.Request;
import com.github.bellatix.support.a.RequestBuilder;
import com.github.bellatix.support.a.Response;
import com.telly.groundy.GroundyTask;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

public abstract class TaskUserBase extends GroundyTask {
	private static final String TAG = TaskUserBase.class.getName();
	private static final ObjectMapper sObjectMapper = new ObjectMapper();
	/**
	 * The key under which subclasses put their failure text.
	 */
	public static final String RESULT_ERROR_MESSAGE = "error_message";

	protected static ObjectMapper getJsonObjectMapper() {
		return sObjectMapper;
	}

	protected <T> T get(String requestUrl, HttpParams httpParams, int timeout, Class<T> responseClass)
			throws IOException {

		final RequestBuilder builder = new RequestBuilder(getContext());
		// Params are set on the builder's client only when they are given.
		if (httpParams != null) {
			builder.getClient().setParams(httpParams);
		}

		Request request = builder.get(requestUrl);
		// A timeout of 0 or less is not applied to the request.
		if (timeout > 0) {
			request.timeout(timeout);
		}

		final Response response = request.acceptStatus(new Integer[]{HttpStatus.SC_OK}).execute();

		return sObjectMapper.readValue(response.getStream(), responseClass);
	}

	protected <T> T post(String url, HttpParams httpParams, HttpEntity payload, Class<T> responseClass)
			throws IOException {
		final RequestBuilder builder = new RequestBuilder(getContext());
		// Every post declares a URL-encoded form body, whatever payload is passed.
		builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
		if (httpParams != null) {
			builder.getClient().setParams(httpParams);
		}

		Log.d(TAG, url);
		Log.d(TAG, payload.toString());

		final Response response = builder.post(url, payload).acceptStatus(new Integer[]{HttpStatus.SC_OK}).execute();

		Log.d(TAG, response.getString());

		return sObjectMapper.readValue(response.getStream(), responseClass);
	}

}
