/*
 * Serves a request from a ResponseFileCache instead of the network. execute wraps the entry stored
 * under the key in a CachedResponse, so that entry must be a CachedResponse.Entry.
 */
package com.github.bellatix.support.a.a;

import com.github.bellatix.support.a.Request;
import com.github.bellatix.support.a.Response;

import java.net.ConnectException;

public class CachedRequest implements Request {
	private ResponseFileCache cache;
	private String key;

	public CachedRequest(ResponseFileCache cache, String key) {
		this.cache = cache;
		this.key = key;
	}

	/**
	 * No status is checked here, so the accepted list is dropped; timeout likewise has nothing to
	 * set.
	 */
	@Override
	public Request acceptStatus(Integer... args){
		return this;
	}

	@Override
	public Response execute() throws ConnectException {
		return new CachedResponse((CachedResponse.Entry) cache.get(key));
	}
	
	@Override
	public Request timeout(int timeoutMillis){
		return this;
	}
}
