/*
 * Parses a downloaded file as DataFavorites and returns it, standardized by StandardizeMapper.map,
 * under PARAM_RESULT_CONTENT.
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.json.DataFavorites;
import com.valroto.android.foxadhd.data.json.StandardizeMapper;
import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;

public class TaskJsonFavorites extends TaskJsonContentBase {
	private static final ObjectMapper sObjectMapper = new ObjectMapper();
	private static final String TAG = TaskJsonFavorites.class.getName();

	@Override
	TaskResult downloadComplete(File cacheDir, String filename) throws IOException {
		TaskResult resultData;

		if (filename != null) {
			// The file is read from disk in full on each call, and parse errors surface as an
			// IOException from this method.
			final DataFavorites dataFavorites = sObjectMapper.readValue(new File(cacheDir, filename), DataFavorites.class);
			resultData = succeeded().add(PARAM_RESULT_CONTENT, StandardizeMapper.map(dataFavorites));
		}
		else {
			// A null name returns failed() with no payload.
			Log.w(TAG, "Download complete but no filename");
			resultData = failed();
		}

		return resultData;
	}

}
