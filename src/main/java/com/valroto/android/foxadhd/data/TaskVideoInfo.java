/*
 * Turns a video's SMIL descriptor and its caption list into a local caption file path, run as a
 * background task that reports through a result bundle. doInBackground reads its arguments, then
 * gets the SMIL file through getCachedOrDownload. That method uses the cached copy when it is
 * fresh or the device is offline, and otherwise calls allOrNothingDownload, which writes to a temp
 * file and renames it into place. The parsed captions are then tried in order, each reused from
 * the cache or downloaded and converted by CaptionTransformer. Failures become failed() bundles
 * with an error message, and interruption becomes cancelled().
 */
package com.valroto.android.foxadhd.data;

import android.util.Log;

import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.SmilParser;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.DeviceUtils;
import com.talletec.android.tsllib.DownloadUtils;
import com.talletec.android.tsllib.TsllIoException;
import com.telly.groundy.GroundyTask;
import com.telly.groundy.TaskResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Cloud data task.  Retrieves SMIL file given URL. Parses out caption URL
 * and downloads that file if not already present. Caches contents if configured. Once all data
 * is in place, callback with data to be used.
 */
public class TaskVideoInfo extends GroundyTask {
    private static final String 		TAG = TaskVideoInfo.class.getName();
    // Input parameters
    public static final String PARAM_ID =                       "id";
    /**
     * Argument keys read at the start of doInBackground; PARAM_CONTENT_TYPE must hold a
     * Serializable ContentType, and PARAM_CACHE_MAX_AGE_MS sets freshness for both the SMIL and
     * caption files.
     */
    public static final String PARAM_SMIL_URL =                 "smilUrl";
    public static final String PARAM_CACHE_MAX_AGE_MS =         "cacheThresholdMilli";
    public static final String PARAM_VIDEO_URL =                "videoUrl";
    public static final String PARAM_CONTENT_TYPE =             "contentType";

    // Intent action results containing details about this task and the results
    public static final String RESULT_ID =                      "id";
    /**
     * RESULT_ID and RESULT_SRC share their values with PARAM_ID and PARAM_VIDEO_URL, so entries
     * added under PARAM_ID can be read back with RESULT_ID.
     */
    public static final String RESULT_SRT_FILENAME =            "srtFilePath";
    public static final String RESULT_SRT_MIMETYPE =            "srtMimeType";
    public static final String RESULT_SRC =                     "videoUrl";
    public static final String RESULT_CONTENT_TYPE =            "contentType";
    /**
     * Set to true only on the TsllIoException path; other failures omit it.
     */
    public static final String RESULT_AUTH_FAIL =               "reason";
    public static final String RESULT_ERROR_MESSAGE =           "errorMessage";

    /**
     * This is the logic that happens in the background thread.
     * <p>
     * Returns succeeded() for OK, else failed(). Returns cancelled() when interrupted...
     * Data values from args will be part of the results bundle. (e.g.) `.add("id", id);`
     * </p>
     *
     * @return result: succeeded/failed/cancelled and specific data for the result, if succeeded.
     */
	@Override
    protected TaskResult doInBackground() {
        int id = getIntArg(PARAM_ID);
        StandardizedDataItem.ContentType contentType =
                (StandardizedDataItem.ContentType) getArgs().getSerializable(PARAM_CONTENT_TYPE);
        String smilUrl = getStringArg(PARAM_SMIL_URL);
        String videoUrl = getStringArg(PARAM_VIDEO_URL);
        long cacheMaxAgeMs = getLongArg(PARAM_CACHE_MAX_AGE_MS);
        try {
            File cacheDir = getContext().getCacheDir();
            // The cache name comes from the SMIL URL, so the same URL reuses one cache entry
            // across runs.
            File smilFile = getCachedOrDownload(smilUrl, cacheMaxAgeMs, cacheDir,
                TaskUtils.getCacheFilename(smilUrl));

            // A null file while online comes from a failed rename in allOrNothingDownload; new
            // FileInputStream(null) then throws NullPointerException, and the outer handler ends
            // with the generic network error.
            if (smilFile == null && !isOnline()) {
                return failed().add(PARAM_ID, id).add(PARAM_CONTENT_TYPE, contentType).
                  add(RESULT_ERROR_MESSAGE, "Network unavailable.");
            }

            // have smilFile if cached or successfully downloaded. else offline
            SmilParser.VideoInfo videoInfo = null;

            FileInputStream smilInputStream = null;
            try {
                smilInputStream = new FileInputStream(smilFile);
                // An XML or IO error only logs and leaves videoInfo null, which leads to the
                // "Network error." failure below. An auth failure is rethrown so the outer handler
                // can report AuthFail.
                videoInfo = SmilParser.parse(smilInputStream);
            } catch (TsllIoException e) {
                Log.d(TAG, "smil request auth fail");
                throw e;
            } catch (XmlPullParserException e) {
                Log.e(TAG, "error reading video descriptor", e);
            } catch (IOException e) {
                Log.e(TAG, "error reading video descriptor", e);
            } finally {
                if (smilInputStream != null) {
                    // Closed in finally so the stream is released whether parsing succeeds, fails
                    // or rethrows.
                    smilInputStream.close();
                }
            }

            // Fetch caption files?
            if (videoInfo != null) {
                File srtFile = null;
                // The name depends only on videoUrl, so every caption entry of a video shares one
                // cache file, and whichever caption was saved first is served later regardless of
                // its type.
                String srtFilename = FoxAdhdUtils.md5Hex(videoUrl) + ".srt";
                for (SmilParser.CaptionInfo ci : videoInfo.captions) {
                    try {
                        Log.d(TAG, "Seeking caption: " + ci.src);

                        // Same rule as getCachedOrDownload: a stale cached caption is still used
                        // when offline. If it is missing and the device is offline, neither branch
                        // runs and srtFile stays null.
                        if (TaskUtils.isCached(cacheDir, srtFilename) &&
                                (TaskUtils.isUnexpired(cacheDir, srtFilename, cacheMaxAgeMs) ||
                                    !isOnline())) {
                            Log.d(TAG, "retrieving cached content " + srtFilename);
                            srtFile = new File(cacheDir, srtFilename);
                        } else if (isOnline()) {
                            // The raw download goes to a temp file; only the converted text is
                            // written under the cache name.
                            File tmp = TaskUtils.createTempFile(cacheDir);
                            File captionFile = new File(cacheDir, srtFilename);

                            BufferedReader reader = null;
                            BufferedWriter writer = null;
                            boolean saved = false;
                            try {
                                URL url = DeviceUtils.normalizeUrl(ci.src);
                                DownloadUtils.download(getContext(), url.toString(), tmp,
                                        DownloadUtils.progressListener(this));

                                reader = new BufferedReader(new InputStreamReader(new FileInputStream(tmp)));
                                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(captionFile)));

                                // Conversion depends on the caption's declared type, read from
                                // ci.type.
                                CaptionTransformer transformer = new CaptionTransformer(ci.type);
                                transformer.saveToFile(reader, writer);
                                saved = true;
                            }
                            finally {
                                if (reader != null) {
                                    reader.close();
                                }
                                if (writer != null) {
                                    writer.close();
                                }
                                // The temp file goes either way; a caption file cut short by a
                                // failure goes too, so the cache never serves it.
                                tmp.delete();
                                // A non-null writer means captionFile was already opened for
                                // writing, so only then can a partial file exist to remove.
                                if (!saved && writer != null) {
                                    captionFile.delete();
                                }
                            }
                            srtFile = captionFile;
                        }

                        // The first caption that gets through without an exception ends the task,
                        // and later captions are never tried. With no cache and no network this
                        // still reports success, with a null path but ci.type as the MIME type.
                        return succeeded().
                          add(PARAM_ID, id).
                          add(PARAM_CONTENT_TYPE, contentType).
                          add(RESULT_SRC, videoUrl).
                          add(RESULT_SRT_FILENAME, srtFile != null ?
                                  srtFile.getAbsolutePath() : null).
                          add(RESULT_SRT_MIMETYPE, ci.type);
                    } catch (FileNotFoundException e) {
                        // Each non-interrupt error only logs, and the loop moves on to the next
                        // caption entry.
                        Log.e(TAG, "Captions not found. " + ci.src, e);
                    } catch (SocketTimeoutException e) {
                        Log.e(TAG, "SocketTimeout connect/read.", e);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "error reading captioning. " + ci.src, e);
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "error reading captioning. " + ci.src, e);
                    } catch (IOException e) {
                        Log.e(TAG, "error reading captioning. " + ci.src, e);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "error reading captioning. " + ci.src, e);
                        // Cancellation returns without the id and content type that the other
                        // results carry.
                        return cancelled();
                    } catch (URISyntaxException e) {
                        Log.e(TAG, "error reading captioning. " + ci.src, e);
                    }
                }

                // no caption could be processed
                return succeeded().
                  add(PARAM_ID, id).
                  add(PARAM_CONTENT_TYPE, contentType).
                  add(RESULT_SRC, videoUrl).
                  add(RESULT_SRT_FILENAME, srtFile != null ?
                          srtFile.getAbsolutePath() : null).
                  add(RESULT_SRT_MIMETYPE, (String) null);
            } else {
                // Reached when the SMIL file could not be parsed into videoInfo.
                return failed().add(PARAM_ID, id).add(PARAM_CONTENT_TYPE, contentType).
                  add(RESULT_ERROR_MESSAGE, "Network error.");
            }
        } catch (TsllIoException e) {
            // Sets both the error message and the RESULT_AUTH_FAIL flag so callers can tell an
            // authorization problem from network errors.
            Log.e(TAG, "Video authorization required.");
            return failed().add(PARAM_ID, id).add(PARAM_CONTENT_TYPE, contentType).
              add(RESULT_ERROR_MESSAGE, "AuthFail").add(RESULT_AUTH_FAIL, true);
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "SocketTimeout connect/read.", e);
            return failed().add(PARAM_ID, id).add(PARAM_CONTENT_TYPE, contentType).
              add(RESULT_ERROR_MESSAGE, "Network connection timeout.");
        } catch (NullPointerException e) {
		    // This handler and the ones after it, except interruption, only print the exception
		    // and fall through to the generic failure at the end.
		    e.printStackTrace();
        } catch (IOException e) {
		    e.printStackTrace();
            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
        } catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
        } catch (URISyntaxException e) {
		    e.printStackTrace();
        } catch (InterruptedException e) {
            return cancelled();
        }

		// Shared exit for the exceptions swallowed above, reported as a network error.
		return failed().add(PARAM_ID, id).add(PARAM_CONTENT_TYPE, contentType).
		  add(RESULT_ERROR_MESSAGE, "Network error.");
    }

    /**
     * Returns the cached file when it exists and is either unexpired or the device is offline. For
     * example, an entry older than cacheMaxAgeMs is still returned while offline. Otherwise it
     * downloads when online and returns null when offline with nothing cached.
     */
    private File getCachedOrDownload(String url, long cacheMaxAgeMs, File cacheDir,
      String cacheFilename) throws IOException, InterruptedException, URISyntaxException {
		if (TaskUtils.isCached(cacheDir, cacheFilename) && (TaskUtils.isUnexpired(cacheDir,
		  cacheFilename, cacheMaxAgeMs) ||
		  !isOnline())) {
			Log.d(TAG, "retrieving cached content " + cacheFilename);
			return new File(cacheDir, cacheFilename);
		} else if (isOnline()) {
			// download smil
			return allOrNothingDownload(url, cacheDir, cacheFilename);
		} else {
			return null;
		}
	}

    /**
     * The temp file is created in the destination directory, so a completed download is moved into
     * place by a rename within that one directory. The cache name therefore never points at a
     * half-written file.
     */
    private File allOrNothingDownload(String url, File destDir, String cacheFilename)
        throws IOException, InterruptedException, URISyntaxException
    {
        File tmp = TaskUtils.createTempFile(destDir);
        try {
            // Unlike the caption path, the URL is parsed with java.net.URI as given, so a
            // malformed SMIL URL raises URISyntaxException, which doInBackground reports as the
            // generic network error.
            URI uri = new URI(url);
            URL smilUrl = uri.toURL();
            Log.d(TAG, "Actual download url: " + smilUrl.toString());
            DownloadUtils.download(getContext(), smilUrl.toString(), tmp, DownloadUtils.progressListener(this));
            File dest = new File(destDir, cacheFilename);
            // A failed rename returns null, and the finally block then removes the downloaded temp
            // file.
            if (!tmp.renameTo(dest)) {
                return null;
            } else {
                return dest;
            }
        } finally {
            // After a rename nothing is left at tmp; after a failure the partial file goes.
            tmp.delete();
        }
    }
}
