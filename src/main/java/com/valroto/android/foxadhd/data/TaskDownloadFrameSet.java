/*
 * Loads numFrames consecutive frames of a frameset, starting at startFrame, into a Bitmap array.
 * Each frame comes first from BitmapCache, then from a file in the context cache dir, and is
 * downloaded into that file when absent. Frames are decoded subsampled toward half the screen
 * size. Progress is reported per frame index, and the result returns the array, the request id and
 * a sample size measured from the first frame's file. Out-of-memory errors clear BitmapCache and
 * continue up to a limit, while download errors skip the frame.
 */
package com.valroto.android.foxadhd.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import com.valroto.android.foxadhd.BitmapCache;
import com.valroto.android.foxadhd.FoxAdhdUtils;
import com.valroto.android.foxadhd.R;
import com.talletec.android.tsllib.DeviceUtils;
import com.telly.groundy.GroundyTask;
import com.telly.groundy.TaskResult;
import com.telly.groundy.util.DownloadUtils;

import java.io.File;
import java.io.IOException;

/**
 * Task for downloading and caching all frames in the set. The set is defined by
 * the frame at which to start, and by the size of the set
 * to be downloaded.
 *
 */
public class TaskDownloadFrameSet extends GroundyTask {

    public static final String PARAM_REQUEST_ID = "request_id";
    public static final String PARAM_REQUEST_FRAMETYPE_EXTENSION = "frame_type";
    public static final String PARAM_REQUEST_FRAME_COUNT = "frame_count";
    public static final String PARAM_REQUEST_START_FRAME = "start_frame";
    public static final String PARAM_REQUEST_FRAMESET = "frameset";

    public static final String PARAM_RESULT_BITMAPS = "bitmaps";
    public static final String PARAM_RESULT_REQUEST_ID = "request_id";
    public static final String PARAM_RESULT_SAMPLE_STEP_SIZE = "sample_size";
    public static final String PARAM_RESULT_FAILURE_REASON = "failure_reason";
    private static final String TAG = TaskDownloadFrameSet.class.getName();
    /**
     * Has one slot per requested frame, indexed from 0. A slot whose frame failed to download or
     * decode is left null, and the task still succeeds.
     */
    private Bitmap[] mImageSet;
    private boolean isCancelled = false;

    /**
     * Failures are counted across the whole set, not per frame. The first three clear BitmapCache
     * and move on, and the fourth fails the task.
     */
    private static final int MAX_OOM_RETRIES = 3; // retries to recover from out of memory

    @Override
    protected TaskResult doInBackground() {
        int requestId = getIntArg(PARAM_REQUEST_ID, -1);
        int startFrame = getIntArg(PARAM_REQUEST_START_FRAME);
        int numFrames = getIntArg(PARAM_REQUEST_FRAME_COUNT);
        String frameSetUuid = getStringArg(PARAM_REQUEST_FRAMESET);
        String frameExtension = getStringArg(PARAM_REQUEST_FRAMETYPE_EXTENSION);
        Log.d(TAG, "Frameset consists of " + numFrames + "frames starting at " + startFrame);

        mImageSet = new Bitmap[numFrames];

        Bundle progressBundle = new Bundle();
        progressBundle.putInt(PARAM_REQUEST_ID, requestId);
        System.gc();

        // A value of 0 means not yet computed; the result reports at least 1.
        int sampleFactor = 0;

        Point size = DeviceUtils.getScreenSize(getContext());
        // For example, a 1080x1920 screen gives a 540x960 decode target.
        int widthPixels = size.x / 2;
        int heightPixels = size.y / 2;
        int oomFailures = 0;
        File cacheDir = getContext().getCacheDir();

        for (int idx = 0; idx < numFrames; idx++) {
            int frameNumber = startFrame + idx;
            try {
                String frameUri = FoxAdhdUtils.buildFrameUrl(getContext(), frameSetUuid, frameNumber, frameExtension);

                Bitmap frameBitmap = BitmapCache.get(frameUri);
                // A recycled bitmap can no longer be drawn, so it is treated the same as a cache
                // miss and decoded again.
                if (null == frameBitmap || frameBitmap.isRecycled()) {
                    String filename = TaskUtils.getCacheFilename(frameUri);
                    File localFilePath = new File(cacheDir, filename);
                    if (!TaskUtils.isCached(cacheDir, filename)) {
                        // Need to download if the file is not local
                        File tempFile = File.createTempFile("frameset", null, cacheDir);
                        try {
                            DownloadUtils.downloadFile(getContext(), frameUri, tempFile, null);
                        } catch (IOException e) {
                            tempFile.delete();
                            throw e;
                        }
                        tempFile.renameTo(localFilePath);
                    }
                    frameBitmap = DeviceUtils.decodeSampledBitmap(localFilePath.getAbsolutePath(), widthPixels, heightPixels); // yes, it's a synchronous call on confirmed local file.
                    BitmapCache.put(frameUri, frameBitmap);
                }
                // This reads only the dimensions from the frame's cache-dir file, without
                // allocating pixels. It runs on the first index that gets here, including when
                // that frame's bitmap came from BitmapCache.
                if (0 == sampleFactor) {
                    // sample factor only needs to be calculated once
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    String filename = TaskUtils.getCacheFilename(frameUri);
                    File localFilePath = new File(cacheDir, filename);
                    BitmapFactory.decodeFile(localFilePath.getAbsolutePath(), options);
                    sampleFactor = DeviceUtils.calculateInSampleSize(options, widthPixels, heightPixels);
                }

                mImageSet[idx] = frameBitmap;
                // Progress is the 0-based index, so the last report for a 10-frame set is 9.
                updateProgress(idx, progressBundle);
                // Cancellation is checked after each stored frame, so at most one more frame is
                // loaded after a quit request.
                if (isQuitting()) {
                    return cancelled().add(PARAM_RESULT_REQUEST_ID, requestId);
                }
            } catch (OutOfMemoryError e) {
                // The frame at this index is not retried; its slot stays null and the loop moves
                // to the next index.
                Log.w(TAG, "Out of memory loading frameset bitmaps");
                oomFailures++;
                // With MAX_OOM_RETRIES equal to 3, the fourth error fails the task with a
                // localized reason under PARAM_RESULT_FAILURE_REASON.
                if (oomFailures > MAX_OOM_RETRIES) {
                    return failed().add(PARAM_RESULT_REQUEST_ID, requestId)
                            .add(PARAM_RESULT_FAILURE_REASON, getContext().getString(R.string.out_of_memory_failure_reason));
                } else {
                    BitmapCache.clear();
                    System.gc();
                }
            } catch (IOException e) {
                // The frame is skipped and its slot stays null.
                Log.e(TAG, "Failed to download frame " + frameSetUuid + " #" + frameNumber);
            }
        }
        // Math.max gives 1 when no frame reached the sample-size step, for example when every
        // frame failed.
        return succeeded().add(PARAM_RESULT_REQUEST_ID, requestId).add(PARAM_RESULT_BITMAPS, mImageSet)
                .add(PARAM_RESULT_SAMPLE_STEP_SIZE, Math.max(1, sampleFactor));
    }
}
