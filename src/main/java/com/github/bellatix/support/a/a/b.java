package com.github.bellatix.support.a.a;

import com.github.bellatix.support.a.h;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b implements h {
	private a a_4;

	public b(a entry) {
		this.a_4 = entry;
	}

	@Override
	public InputStream a() throws IOException{
		return new ByteArrayInputStream(a_4.b);
	}
	
	@Override
	public byte[] b() throws IOException {
		// Returns the entry's own array rather than a copy, so caller changes show up in later
		// reads.
		return a_4.b;
	}
	
	@Override
	public String c() throws IOException {
		// Decodes with the platform default charset.
		return new String(a_4.b);
	}
	
	/**
	 * Holds one cached response: a status value and the body bytes.
	 */
	public static final class a {
		private int a;
		private byte[] b;

		public a(int szHttpStatus, byte[] data) {
			this.a = szHttpStatus;
			this.b = data;
		}

		public int a() {
			return a;
		}

		public byte[] b() {
			return b;
		}

	}
}
