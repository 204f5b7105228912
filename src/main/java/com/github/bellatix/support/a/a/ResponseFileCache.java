package com.github.bellatix.support.a.a;

import com.github.bellatix.support.cache.CacheFileNames;
import com.github.bellatix.support.cache.FileCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file cache whose entries are stored as two status bytes followed by the body bytes.
 */
public class ResponseFileCache extends FileCache {

	@Override
	protected Object readEntry(File file) throws IOException {
		return read(file);
	}

	@Override
	public String fileName(Object key) {
		// Keys must be Strings; any other type fails this cast.
		return fileName((String) key);
	}

	@Override
	protected void writeEntry(File file, Object entry) throws IOException {
		// The cast fixes the entry type: put() must be given a CachedResponse.Entry.
		write(file, (CachedResponse.Entry) entry);
	}

	public String fileName(String key){
		return CacheFileNames.forKey(key);
	}
	/**
	 * Reads the layout written by write(File, CachedResponse.Entry): the first two bytes are the status, high byte
	 * first, and the rest of the file is the data.
	 */
	protected CachedResponse.Entry read(File file) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				file));
		int status;
		byte[] data;
		long datasize = file.length();
		// The body goes into one array, and an array's length is an int, hence this limit.
		if (datasize > (long) Integer.MAX_VALUE) {
			throw new IOException(
					"Cannot read files larger than " + Integer.MAX_VALUE
							+ " bytes");
		}
		// The two bytes are joined high byte first. For example, bytes 0x01 and 0xF4 give 256 +
		// 244 = 500.
		status = (in.read() << 8) | in.read();
		// The status bytes are not part of the data, so a 1002-byte file yields 1000 data bytes.
		datasize -= 2;
		data = new byte[(int) datasize];
		in.read(data, 0, (int) datasize);
		in.close();
		return new CachedResponse.Entry(status, data);
	}

	/**
	 * Writes exactly two status bytes, high byte first, and then the data; read(File) relies on this
	 * layout to split them.
	 */
	protected void write(File file, CachedResponse.Entry entry)
			throws IOException {
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(file));
		// write(int) keeps only the lowest 8 bits of its argument, so only the low 16 bits of the
		// status are stored. A status above 65535 does not come back the same.
		out.write(entry.getStatus() >> 8);
		out.write(entry.getStatus());
		out.write(entry.getData());
		out.close();
	}
}
