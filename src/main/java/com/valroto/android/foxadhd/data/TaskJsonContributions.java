/*
 * Parses a downloaded file in the given directory as DataContributions and returns it,
 * standardized by StandardizeMapper.map, under PARAM_RESULT_CONTENT.
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.json.DataContributions;
import com.valroto.android.foxadhd.data.json.StandardizeMapper;
import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;

public class TaskJsonContributions extends TaskJsonContentBase {
	/**
	 * A static mapper, shared by every instance of this task and used only for reading.
	 */
	private static final ObjectMapper sObjectMapper = new ObjectMapper();
	private static final String TAG = TaskJsonContributions.class.getName();

	@Override
	TaskResult downloadComplete(File cacheDir, String filename) throws IOException {
		TaskResult resultData;

		// Without a file name, the task fails with neither content nor message.
		if (filename != null) {
			final DataContributions dataContributions = sObjectMapper.readValue(new File(cacheDir, filename), DataContributions.class);
			resultData = succeeded().add(PARAM_RESULT_CONTENT, StandardizeMapper.map(dataContributions));
		}
		else {
			Log.w(TAG, "Download complete but no filename");
			resultData = failed();
		}

		return resultData;
	}

}
