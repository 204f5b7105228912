/*
 * Turns the outcome of a TaskUserBase run that reports a media type into three abstract hooks.
 * Each handler converts the "media_type" string with ContentType.convertFromMediaType before
 * calling its hook. Subclasses therefore receive a ContentType value rather than the raw string.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskUserBase;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for a user cache message about a type of content.
 */
public abstract class CallbackUserCacheMessage
{
    @OnSuccess(TaskUserBase.class)
    public void userMessageSuccess(@Param("media_type") String media_type)
    {
        // The conversion happens on every outcome, so the failure and cancellation hooks also
        // learn which content type the request was about.
        onMessageSuccess(StandardizedDataItem.ContentType.convertFromMediaType(media_type));
    }

    /**
     * Failure and cancellation add the text read from "error_message".
     */
    @OnFailure(TaskUserBase.class)
    public void userMessageFailed(@Param("media_type") String media_type, @Param("error_message") String error_message)
    {
        onMessageFailed(StandardizedDataItem.ContentType.convertFromMediaType(media_type), error_message);
    }

    @OnCancel(TaskUserBase.class)
    public void userMessageCancelled(@Param("media_type") String media_type, @Param("error_message") String error_message)
    {
        onMessageCancelled(StandardizedDataItem.ContentType.convertFromMediaType(media_type), error_message);
    }

    protected abstract void onMessageSuccess(StandardizedDataItem.ContentType content_type);

    protected abstract void onMessageFailed(StandardizedDataItem.ContentType content_type, String error_message);

    protected abstract void onMessageCancelled(StandardizedDataItem.ContentType content_type, String error_message);
}
