package com.github.bellatix.support.a;

import java.io.IOException;

/**
 * One request, set up fluently and then run by execute().
 */
public interface Request {

	/**
	 * Sets the statuses execute() accepts; any other status makes execute() throw.
	 */
	Request acceptStatus(Integer... acceptedStatus);

	/**
	 * Sets the connect and read timeout, in milliseconds.
	 */
	Request timeout(int timeoutMillis);

	/**
	 * Runs the request and returns its response with the body already read.
	 */
	Response execute() throws IOException;
}
