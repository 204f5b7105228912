package com.github.bellatix.support.cache;

import java.io.File;
import java.io.IOException;

/**
 * A cache that keeps each entry in its own file of one directory. Subclasses name the file for a
 * key and read and write an entry.
 */
public abstract class a {
	private File a;

	/**
	 * Sets the directory the entry files live in.
	 */
	public void setDirectory(File directory) {
		this.a = directory;
	}

	/**
	 * Returns the entry stored for the key, or null when there is none or it cannot be read.
	 */
	public Object get(Object key) {
		File file = new File(a, a(key));
		if (!file.exists()) {
			return null;
		}
		try {
			return a(file);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores the entry for the key, replacing any earlier one.
	 */
	public void put(Object key, Object entry) throws IOException {
		a(new File(a, a(key)), entry);
	}

	protected abstract Object a(File file) throws IOException;

	public abstract String a(Object key);

	protected abstract void a(File file, Object entry) throws IOException;
}
