/*
 * Fetches a URL into a persistent cache file and hands that file to the subclass's
 * downloadComplete, which builds the success result. doInBackground reads the task arguments,
 * resolves the cache path through TaskUtils, and either reuses a cached copy or downloads a new
 * one through doDownload into a temp file that is then moved into place. Progress goes through the
 * listener from getDownloadCallback. The overridden result builders tag every result with the
 * request id and URL, so those fields are set at the start of doInBackground, before any result is
 * built.
 */
package com.valroto.android.foxadhd.data;

import android.os.Bundle;
import android.util.Log;

import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.FileDownloader;
import com.telly.groundy.GroundyTask;
import com.telly.groundy.TaskResult;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Base Groundy task which caches a network resource to a persistent cache.
 *
 */
public abstract class TaskCacheableFileBase extends GroundyTask {
    private static final String TAG = TaskCacheableFileBase.class.getName();

    /**
     * The URL is required. The request id is a caller-chosen value echoed back in every result and
     * progress bundle, and it defaults to -1 when absent.
     */
    public static final String PARAM_URL = "url";
    public static final String PARAM_REQUEST_ID = "requestId";
    // Optional parameters
    public static final String PARAM_SDCARD_OK = "sdcardOk";
    /**
     * The same max age is used both to locate the cache file and to judge whether it has expired.
     */
    public static final String PARAM_CACHE_MAX_AGE_MS = "cacheMaxAgeMs";

    public static final String RESULT_REQUESTED_URL = "url";
    public static final String RESULT_REQUEST_ID = "requestId";
    public static final String RESULT_ERROR_MESSAGE = "errorMessage";

    /**
     * Used whenever the caller supplies no PARAM_CACHE_MAX_AGE_MS.
     */
    public static final long CACHE_EXPIRATION_TIME_MS = 60000L; // standard 1
                                                                // minute

    private String mRequestedUrl;
    private int mRequestId;

    @Override
    protected TaskResult doInBackground() {
        TaskResult result;
        mRequestedUrl = getStringArg(PARAM_URL);
        mRequestId = getIntArg(PARAM_REQUEST_ID, -1);
        boolean sdcardOk = getBooleanArg(PARAM_SDCARD_OK, false);
        long cacheMaxAgeMs = getLongArg(PARAM_CACHE_MAX_AGE_MS, CACHE_EXPIRATION_TIME_MS);
        // Only logs; an explicitly passed value equal to the default is logged the same way.
        if (cacheMaxAgeMs == CACHE_EXPIRATION_TIME_MS) {
            Log.d(TAG, "Using default cache expiration time for " + mRequestedUrl);
        }
        try {
            File cachePath = TaskUtils.getLocalFilePath(getContext(), cacheMaxAgeMs, mRequestedUrl, sdcardOk);
            // Decision table: cached and fresh means use it; cached but stale while offline means
            // use the stale copy; online and either uncached or stale means download; uncached
            // while offline means fail below.
            if (TaskUtils.isCached(cachePath) && (TaskUtils.isUnexpired(cachePath, cacheMaxAgeMs) || !isOnline())) {
                // No need for network if we're already cached or cache expired
                // but we are offline. Return cached file.
                Log.d(TAG, "retrieving cached content " + cachePath.getName());
            } else if (!isOnline()) {
                result = failed().add(RESULT_ERROR_MESSAGE, "Network unavailable.");
                return result;
            } else {
                // The temp file lives in the context cache dir, which need not be on the same
                // filesystem as cachePath. renameTo can then return false, which is why the copy
                // fallback exists.
                File tempFile = TaskUtils.createTempFile(getContext().getCacheDir());
                // Download to temporary file.
                // Atomic rename at end will help ensure no corruption.
                boolean isFileOk = false;
                try {
                    doDownload(mRequestedUrl, tempFile, getDownloadCallback());
                    // isFileOk stays false after a copy fallback, so the finally block still
                    // deletes the temp file. The check below then decides success by whether
                    // cachePath now exists.
                    isFileOk = tempFile.renameTo(cachePath);
                    if (!isFileOk) {
                        // Rename file failed - manually copy.
                        DeviceUtils.copyFile(tempFile, cachePath);
                    }
                } finally {
                    if (!isFileOk) {
                        Log.e(TAG, "failed to move file");
                        tempFile.delete(); // no left over temp files - any
                                           // cache file should be valid if
                                           // present
                    }
                }
                // After a successful manual copy, isCached is true and the task continues to
                // downloadComplete. If the copy threw, the exception propagates to the catches
                // below instead.
                if (!isFileOk && !TaskUtils.isCached(cachePath)) {
                    // Only fail if atomic rename failed and the file is not
                    // cached. Might not be fully up-to-date,
                    // but maybe we can use it anyway.
                    result = failed().add(RESULT_ERROR_MESSAGE, "Device data error.");
                    return result;
                }
            }
            // The path is split into directory and name for the subclass, which may rejoin them.
            result = downloadComplete(cachePath.getParentFile(), cachePath.getName());
        } catch (InterruptedException e) {
            // Raised by doDownload when the download is interrupted.
            result = cancelled();
        } catch (SocketTimeoutException e) {
            // Must be caught before IOException, since SocketTimeoutException is a subclass of it
            // and would otherwise get the generic message.
            Log.e(TAG, "SocketTimeout connect/read.", e);
            result = failed().add(RESULT_ERROR_MESSAGE, "Network connection timeout.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
            result = failed().add(RESULT_ERROR_MESSAGE, "Network error.");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
            result = failed().add(RESULT_ERROR_MESSAGE, "Network error.");
        }
        return result;
    }

    /**
     * An overridable hook, so subclasses or tests can replace the network fetch; it must write the
     * whole resource to destinationFile or throw.
     */
    protected void doDownload(String url, File destinationFile, FileDownloader.ProgressListener cb) throws IOException, InterruptedException {
        FileDownloader.downloadFile(getContext(), url, destinationFile, cb);
    }

    // Override to handle file after successful download
    abstract TaskResult downloadComplete(File basePath, String fileName) throws IOException;

    /**
     * @return a callback interface which will update task progress.
     */
    protected FileDownloader.ProgressListener getDownloadCallback() {
        // The listener holds references to mRequestId and the outer task, so it reports the id
        // read in doInBackground.
        return new FileDownloader.ProgressListener() {
            @Override
            public boolean onProgress(String url, int progress) {
                // Returning false once the task is quitting tells the downloader no more callbacks
                // are wanted.
                if (isQuitting()) {
                    return false;
                }
                // Return true while callback still wanted
                Bundle argsBundle = new Bundle();
                // The progress bundle reuses the request parameter keys, so receivers read the id
                // under PARAM_REQUEST_ID and the URL under PARAM_URL.
                argsBundle.putInt(PARAM_REQUEST_ID, mRequestId);
                argsBundle.putString(PARAM_URL, url);
                updateProgress(progress, argsBundle);
                return true;
            }
        };
    }

    @Override
    protected TaskResult succeeded() {
        // Adds the request id and URL to every success result.
        return super.succeeded().add(RESULT_REQUEST_ID, mRequestId).add(RESULT_REQUESTED_URL, mRequestedUrl);
    }

    @Override
    protected TaskResult failed() {
        return super.failed().add(RESULT_REQUEST_ID, mRequestId).add(RESULT_REQUESTED_URL, mRequestedUrl);
    }

    @Override
    protected TaskResult cancelled() {
        return super.failed().add(RESULT_REQUEST_ID, mRequestId).add(RESULT_REQUESTED_URL, mRequestedUrl);
    }
}
