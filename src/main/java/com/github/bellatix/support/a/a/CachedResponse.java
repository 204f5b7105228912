/*
 * Holds a response body in memory as an Entry of status and bytes, so every getter reads the same
 * array and the body can be read any number of times.
 */
package com.github.bellatix.support.a.a;

import com.github.bellatix.support.a.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CachedResponse implements Response {
	private Entry entry;

	public CachedResponse(Entry entry) {
		this.entry = entry;
	}

	@Override
	public InputStream getStream() throws IOException{
		// Each call gives a new stream that starts at the first byte.
		return new ByteArrayInputStream(entry.data);
	}
	
	@Override
	public byte[] getBytes() throws IOException {
		// The stored array itself is returned, so a caller's changes show in later reads.
		return entry.data;
	}
	
	@Override
	public String getString() throws IOException {
		// The bytes are decoded with the platform's default charset.
		return new String(entry.data);
	}
	
	public static final class Entry {
		private int status;
		private byte[] data;

		public Entry(int status, byte[] data) {
			this.status = status;
			this.data = data;
		}

		public int getStatus() {
			return status;
		}

		public byte[] getData() {
			return data;
		}

	}
}
