package com.github.bellatix.support.a;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response whose body is held in memory, so it can be read more than once.
 */
public interface Response {

	/**
	 * Because the body is held, each call starts again at its first byte.
	 */
	InputStream getStream() throws IOException;

	byte[] getBytes() throws IOException;

	String getString() throws IOException;
}
