/*
 * Adapts TaskVideoInfo results to subclass hooks. Every handler passes back the id and content
 * type read from the result, so one callback can tell which item a result belongs to. Success
 * delivers the video URL plus the subtitle location and mime type. A failure is split by a boolean
 * flag into an authorization branch and an ordinary error branch, while cancel just forwards.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskVideoInfo;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

public abstract class CallbackVideoInfo {

    @OnSuccess(TaskVideoInfo.class)
    public void receiveFileSuccess(@Param("contentType") StandardizedDataItem.ContentType contentType,
                                   @Param("id") int id,
                                   @Param("videoUrl") String videoUrl,
                                   @Param("srtFilePath") String srtUri,
                                   @Param("srtMimeType") String srtMimeType) {
        // The subtitle location read under the key srtFilePath reaches the hook as srtUri, with id
        // moved ahead of contentType.
        onReceiveInfoSuccess(id, contentType, videoUrl, srtUri, srtMimeType);
    }

    @OnFailure(TaskVideoInfo.class)
    public void receiveFileFailed(@Param("contentType") StandardizedDataItem.ContentType contentType, @Param("id") int id, @Param("errorMessage") String errorMessage, @Param("reason") boolean authFailed) {
        // The boolean under the key reason picks the branch: true calls only onAuthFailure and
        // drops the message, while false calls onReceiveInfoFailed with it.
        if (authFailed) {
            onAuthFailure(id, contentType);
        } else {
            onReceiveInfoFailed(id, contentType, errorMessage);
        }
    }

    @OnCancel(TaskVideoInfo.class)
    public void receiveFileCancelled(@Param("contentType") StandardizedDataItem.ContentType contentType, @Param("id") int id) {
        onReceiveInfoCancelled(id, contentType);
    }

    public abstract void onReceiveInfoSuccess(int id, StandardizedDataItem.ContentType contentType, String videoUrl, String srtUri, String srtMimeType);

    public abstract void onReceiveInfoFailed(int id, StandardizedDataItem.ContentType contentType, String errorMessage);

    public abstract void onReceiveInfoCancelled(int id, StandardizedDataItem.ContentType contentType);

    public abstract void onAuthFailure(int id, StandardizedDataItem.ContentType contentType);
}
