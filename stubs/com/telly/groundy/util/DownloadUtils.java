// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file, for tasks.
 */
public class DownloadUtils {

    /**
     * Told the percent downloaded, when the length is known.
     */
    public interface DownloadProgressListener {
        void onProgress(String url, int progress);
    }

    /**
     * Writes the body of url into destFile; an HTTP error status ends in an IOException.
     *
     * @param listener may be null.
     */
    public static void downloadFile(Context context, String url, File destFile, DownloadProgressListener listener)
            throws IOException {
        URLConnection connection = new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(destFile);
        try {
            long length = connection.getContentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (listener != null && length > 0) {
                    listener.onProgress(url, (int) (done * 100 / length));
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
