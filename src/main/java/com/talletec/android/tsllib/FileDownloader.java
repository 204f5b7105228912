package com.talletec.android.tsllib;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file.
 */
public class FileDownloader {

    /**
     * Told how far a download has got; returning false stops it.
     */
    public interface ProgressListener {
        /**
         * @param progress Percent downloaded, 0 to 100.
         * @return true to go on, false to stop the download.
         */
        boolean onProgress(String url, int progress);
    }

    /**
     * Writes the body of the URL into dest. Progress is reported only when the server gives the
     * length, once per percent reached. A status of 400 or more ends in an IOException.
     *
     * @throws InterruptedException when the listener asks to stop; dest then holds part of the body.
     */
    public static void downloadFile(Context context, String url, File dest, ProgressListener listener)
            throws IOException, InterruptedException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new BufferedOutputStream(new FileOutputStream(dest));
            // This is -1 when the server gives no length. The check below skips that and an empty
            // body, so no progress is reported in either case.
            long length = connection.getContentLength();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (length > 0) {
                    // Example: 2500 of 10000 bytes gives 25. Long arithmetic keeps done * 100 from
                    // overflowing on large files.
                    int progress = (int) (done * 100 / length);
                    // Several reads inside the same percent lead to a single report.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        if (!listener.onProgress(url, progress)) {
                            throw new InterruptedException("Download stopped: " + url);
                        }
                    }
                }
            }
        } finally {
            // Closing happens here even when the listener stops the download, so what was read is
            // flushed to dest.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
        }
    }
}
