package com.valroto.android.foxadhd.data;

/**
 * TaskJsonContentBase is the base class for tasks that download a JSON file through TaskCacheableFileBase and
 * return its parsed content as PARAM_RESULT_CONTENT.
 */
public abstract class TaskJsonContentBase extends TaskCacheableFileBase {
	/**
	 * Key under which subclasses return parsed content on success.
	 */
	public static final String PARAM_RESULT_CONTENT = "content";
}
