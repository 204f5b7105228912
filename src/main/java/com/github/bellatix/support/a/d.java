package com.github.bellatix.support.a;

import android.content.Context;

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
public class d {
	private final DefaultHttpClient a = new DefaultHttpClient();
	private final List<Header> b = new ArrayList<Header>();

	public d() {
	}

	/**
	 * The context is not used: the requests keep no cache.
	 */
	public d(Context context) {
	}

	/**
	 * The client the requests run on, for example to set its parameters.
	 */
	public DefaultHttpClient c() {
		return a;
	}

	/**
	 * Adds a header to every request built after this call.
	 */
	public d a(String name, String value) {
		b.add(new BasicHeader(name, value));
		return this;
	}

	/**
	 * A GET request.
	 */
	public e a(String url) {
		return new a(new HttpGet(url));
	}

	/**
	 * A POST request sending the entity as its body.
	 */
	public e a(String url, HttpEntity body) {
		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		return new a(post);
	}

	/**
	 * A request on the builder's client. Without a list of accepted statuses every status is
	 * accepted.
	 */
	private class a implements e {
		private final HttpRequestBase a;
		private List<Integer> b;

		a(HttpRequestBase request) {
			this.a = request;
			for (Header header : d.this.b) {
				request.addHeader(header);
			}
		}

		@Override
		public e a(Integer... acceptedStatus) {
			b = Arrays.asList(acceptedStatus);
			return this;
		}

		@Override
		public e a(int timeoutMillis) {
			HttpConnectionParams.setConnectionTimeout(a.getParams(), timeoutMillis);
			HttpConnectionParams.setSoTimeout(a.getParams(), timeoutMillis);
			return this;
		}

		/**
		 * The whole body is read before the status is checked, so the connection is released
		 * either way.
		 */
		@Override
		public h a() throws IOException {
			HttpResponse response = d.this.a.execute(a);
			HttpEntity entity = response.getEntity();
			byte[] body = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
			int status = response.getStatusLine().getStatusCode();
			if (b != null && !b.contains(status)) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			return new com.github.bellatix.support.a.a.b(new com.github.bellatix.support.a.a.b.a(status, body));
		}
	}
}
