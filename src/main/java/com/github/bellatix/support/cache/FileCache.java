package com.github.bellatix.support.cache;

import java.io.File;
import java.io.IOException;

/**
 * A cache that keeps each entry in its own file of one directory. Subclasses name the file for a
 * key and read and write an entry.
 */
public abstract class FileCache {
	private File directory;

	/**
	 * Sets the directory the entry files live in.
	 */
	public void setDirectory(File directory) {
		this.directory = directory;
	}

	/**
	 * Returns the entry stored for the key, or null when there is none or it cannot be read.
	 */
	public Object get(Object key) {
		// Call setDirectory before get or put. With a null directory the file name resolves
		// against the working directory.
		File file = new File(directory, fileName(key));
		if (!file.exists()) {
			return null;
		}
		try {
			return readEntry(file);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Stores the entry for the key, replacing any earlier one.
	 */
	public void put(Object key, Object entry) throws IOException {
		// Unlike get(), which turns read failures into null, write failures reach the caller.
		writeEntry(new File(directory, fileName(key)), entry);
	}

	protected abstract Object readEntry(File file) throws IOException;

	public abstract String fileName(Object key);

	protected abstract void writeEntry(File file, Object entry) throws IOException;
}
