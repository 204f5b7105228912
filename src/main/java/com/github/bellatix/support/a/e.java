package com.github.bellatix.support.a;

import java.io.IOException;

/**
 * One request, set up fluently and then run by a().
 */
public interface e {

	/**
	 * Sets the statuses a() accepts; any other status makes a() throw.
	 */
	e a(Integer... acceptedStatus);

	/**
	 * Sets the connect and read timeout, in milliseconds.
	 */
	e a(int timeoutMillis);

	/**
	 * Runs the request and returns its response with the body already read.
	 */
	h a() throws IOException;
}
