package com.github.bellatix.support.a;

import android.content.Context;

import com.github.bellatix.support.a.a.CachedResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Builds requests that run on one Apache HttpClient. Headers set here go on every request built
 * afterwards.
 */
public class RequestBuilder {
	/**
	 * One client serves every request this builder makes, so settings changed through getClient()
	 * reach all of them, including requests built earlier.
	 */
	private final DefaultHttpClient client = new DefaultHttpClient();
	private final List<Header> headers = new ArrayList<Header>();

	public RequestBuilder() {
	}

	/**
	 * The context is not used: the requests keep no cache.
	 */
	public RequestBuilder(Context context) {
	}

	/**
	 * The client the requests run on, for example to set its parameters.
	 */
	public DefaultHttpClient getClient() {
		return client;
	}

	/**
	 * Adds a header to every request built after this call.
	 */
	public RequestBuilder addHeader(String name, String value) {
		headers.add(new BasicHeader(name, value));
		return this;
	}

	/**
	 * A GET request.
	 */
	public Request get(String url) {
		// The builder's headers are copied into the request now. Headers added to the builder
		// later do not reach it.
		return new ClientRequest(new HttpGet(url));
	}

	/**
	 * A POST request sending the entity as its body.
	 */
	public Request post(String url, HttpEntity body) {
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		return new ClientRequest(post);
	}

	/**
	 * A request on the builder's client. Without a list of accepted statuses every status is
	 * accepted.
	 */
	private class ClientRequest implements Request {
		private final HttpRequestBase request;
		private List<Integer> acceptedStatus;

		ClientRequest(HttpRequestBase request) {
			this.request = request;
			for (Header header : headers) {
				request.addHeader(header);
			}
		}

		@Override
		public Request acceptStatus(Integer... acceptedStatus) {
			// Each call replaces the earlier list rather than adding to it. A call with no
			// arguments gives an empty list, so every status then throws.
			this.acceptedStatus = Arrays.asList(acceptedStatus);
			return this;
		}

		@Override
		public Request timeout(int timeoutMillis) {
			// Both timeouts are set on this request's own parameters, so other requests on the
			// shared client keep theirs.
			HttpConnectionParams.setConnectionTimeout(request.getParams(), timeoutMillis);
			HttpConnectionParams.setSoTimeout(request.getParams(), timeoutMillis);
			return this;
		}

		/**
		 * The whole body is read before the status is checked, so the connection is released
		 * either way.
		 */
		@Override
		public Response execute() throws IOException {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// A response with no entity gives an empty body rather than null.
			byte[] body = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
			int status = response.getStatusLine().getStatusCode();
			if (acceptedStatus != null && !acceptedStatus.contains(status)) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			return new CachedResponse(new CachedResponse.Entry(status, body));
		}
	}
}
