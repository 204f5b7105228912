/*
 * Reads a downloaded profile reply as ResponseProfile and turns its success flag into the task
 * outcome; on success the whole object is returned without mapping.
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;

public class TaskJsonProfile extends TaskJsonContentBase {
	private static final ObjectMapper sObjectMapper = new ObjectMapper();
	private static final String TAG = TaskJsonProfile.class.getName();

	@Override
	TaskResult downloadComplete(File cacheDir, String filename) throws IOException {
		TaskResult resultData;

		if (filename != null) {
			final ResponseProfile responseProfile = sObjectMapper.readValue(new File(cacheDir, filename), ResponseProfile.class);
			// A reply that parses but has success set to false becomes a failure, carrying the
			// reply's error under the literal key errorMessage.
			if (responseProfile.success) {
				Log.d(TAG, "Profile success");
				// Return the full JSON data structure
				resultData = succeeded().add(PARAM_RESULT_CONTENT, responseProfile);
			}
			else {
				Log.d(TAG, "Profile failure " + responseProfile.error);
				// Return error string
				resultData = failed().add("errorMessage", responseProfile.error);
			}
		}
		else {
			// No file name means there is nothing to parse, so the failure carries no message.
			Log.w(TAG, "Download complete but no filename");
			resultData = failed();
		}

		return resultData;
	}

}
