package com.github.bellatix.support.a.a;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file cache whose entries are stored as two status bytes followed by the body bytes.
 */
public class c extends com.github.bellatix.support.cache.a {

	@Override
	protected Object a(File file) throws IOException {
		return b(file);
	}

	@Override
	public String a(Object key) {
		// Keys must be Strings; any other type fails this cast.
		return a((String) key);
	}

	@Override
	protected void a(File file, Object entry) throws IOException {
		a(file, (b.a) entry);
	}

	public String a(String key){
		return com.github.bellatix.support.cache.b.a(key);
	}
	/**
	 * Reads the layout written by a(File, b.a): the first two bytes are the status, high byte
	 * first, and the rest of the file is the data.
	 */
	protected b.a b(File noteFile) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				noteFile));
		int status;
		byte[] data;
		long datasize = noteFile.length();
		if (datasize > (long) Integer.MAX_VALUE) {
			throw new IOException(
					"Cannot read files larger than " + Integer.MAX_VALUE
							+ " bytes");
		}
		status = (in.read() << 8) | in.read();
		// The status bytes are not part of the data, so a 1002-byte file yields 1000 data bytes.
		datasize -= 2;
		data = new byte[(int) datasize];
		in.read(data, 0, (int) datasize);
		in.close();
		return new b.a(status, data);
	}

	/**
	 * Writes exactly two status bytes, high byte first, and then the data; b(File) relies on this
	 * layout to split them.
	 */
	protected void a(File nodeFile, b.a entry)
			throws IOException {
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(nodeFile));
		out.write(entry.a() >> 8);
		out.write(entry.a());
		out.write(entry.b());
		out.close();
	}
}
