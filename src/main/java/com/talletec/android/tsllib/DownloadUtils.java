package com.talletec.android.tsllib;

import android.content.Context;

import com.telly.groundy.GroundyTask;

import java.io.File;
import java.io.IOException;

/**
 * Downloads for Groundy tasks, with the task's progress and cancellation wired in.
 */
public class DownloadUtils {

    /**
     * See FileDownloader.downloadFile.
     */
    public static void download(Context context, String url, File dest, FileDownloader.ProgressListener listener)
            throws IOException, InterruptedException {
        FileDownloader.downloadFile(context, url, dest, listener);
    }

    /**
     * A listener that posts each percent as the task's progress and stops the download once the
     * task is quitting.
     */
    public static FileDownloader.ProgressListener progressListener(final GroundyTask task) {
        return new FileDownloader.ProgressListener() {
            @Override
            public boolean onProgress(String url, int progress) {
                // Checked before each report, so a quitting task stops the download at its next
                // percent step, not at once.
                if (task.isQuitting()) {
                    return false;
                }
                // The percent is passed on unchanged, from 0 to 100.
                task.updateProgress(progress);
                return true;
            }
        };
    }
}
