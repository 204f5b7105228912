/*
 * Turns a downloaded JSON file into content: the file in the given directory is parsed as
 * DataCache and passed through StandardizeMapper.map, and the result is returned under
 * PARAM_RESULT_CONTENT.
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.json.DataCache;
import com.valroto.android.foxadhd.data.json.StandardizeMapper;
import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;

/**
 * TaskJsonCache parses a downloaded cache tile listing as a DataCache and returns the standardized content
 * as PARAM_RESULT_CONTENT.
 */
public class TaskJsonCache extends TaskJsonContentBase {
	private static final ObjectMapper sObjectMapper = new ObjectMapper();
	private static final String TAG = TaskJsonCache.class.getName();

	@Override
	TaskResult downloadComplete(File cacheDir, String filename) throws IOException {
		TaskResult resultData;

		// A null name yields a bare failure with no error message; a file that fails to parse
		// throws IOException to the caller instead.
		if (filename != null) {
			final DataCache dataCache = sObjectMapper.readValue(new File(cacheDir, filename), DataCache.class);
			resultData = succeeded().add(PARAM_RESULT_CONTENT, StandardizeMapper.map(dataCache));
		}
		else {
			Log.w(TAG, "Download complete but no filename");
			resultData = failed();
		}

		return resultData;
	}

}
