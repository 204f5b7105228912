/*
 * Cached-download task whose success result carries only the absolute path of the cached file,
 * under PARAM_RESULT_FILENAME; the base class adds the request id and URL.
 */
package com.valroto.android.foxadhd.data;

import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;

/**
 * Download and cache a generic file from the network.
 *
 */
public class TaskDownloadFile extends TaskCacheableFileBase {
    public static final String PARAM_RESULT_FILENAME = "file";

    @Override
    TaskResult downloadComplete(File path, String fileName) throws IOException {
        fileName = new File(path, fileName).getAbsolutePath(); // Ensure
                                                               // absolute
        return succeeded().add(PARAM_RESULT_FILENAME, fileName);
    }
}
