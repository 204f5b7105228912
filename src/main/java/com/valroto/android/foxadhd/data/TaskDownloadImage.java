/*
 * Cached-download task that decodes the cached file into a full-resolution Bitmap and returns it
 * together with the file's absolute path.
 */
package com.valroto.android.foxadhd.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;

/**
 * Download and cache an image from the network.
 *
 */
public class TaskDownloadImage extends TaskCacheableFileBase {
    private static final String TAG = TaskDownloadImage.class.getName();

    public static final String PARAM_RESULT_BITMAP = "bitmap";
    public static final String PARAM_RESULT_FILENAME = "file";

    @Override
    protected boolean canBeCached() {
        return true;
    }

    @Override
    TaskResult downloadComplete(File path, String fileName) throws IOException {
        TaskResult result;
        try {
            // The path is rejoined here because the base class passes the directory and the name
            // separately.
            fileName = new File(path, fileName).getAbsolutePath(); // Ensure
                                                                   // absolute
                                                                   // path name
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            result = succeeded().add(PARAM_RESULT_FILENAME, fileName).add(PARAM_RESULT_BITMAP, bitmap);
        } catch (OutOfMemoryError oom) {
            // An out-of-memory error becomes a failed result instead of crashing the task thread.
            Log.e(TAG, "Out of memory while loading image.");
            oom.printStackTrace();
            result = failed().add(RESULT_ERROR_MESSAGE, "Insufficient memory to load image.");
        } catch (Exception e) {
            // Any other exception is reported with the same memory message, so the message alone
            // does not identify the cause.
            e.printStackTrace();
            result = failed().add(RESULT_ERROR_MESSAGE, "Insufficient memory to load image.");
        }
        return result;
    }
}
