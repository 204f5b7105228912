/*
 * Maps the outcome of a comment request, run as a TaskUserBase, onto three abstract hooks. Each
 * handler reads the "media_type" string and the integer "media_id" and converts the type with
 * ContentType.convertFromMediaType. It then passes both on, so a subclass knows which piece of
 * content the result belongs to.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskUserBase;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for adding a comment to a piece of content.
 */
public abstract class CallbackUserComment
{
    /**
     * Success carries no message; only the converted type and the media id reach the hook.
     */
    @OnSuccess(TaskUserBase.class)
    public void userMessageSuccess(@Param("media_type") String media_type, @Param("media_id") int media_id)
    {
        onCommentSuccess(StandardizedDataItem.ContentType.convertFromMediaType(media_type), media_id);
    }

    /**
     * Failure and cancellation also pass the text under "error_message", after the type and id.
     */
    @OnFailure(TaskUserBase.class)
    public void userMessageFailed(@Param("media_type") String media_type, @Param("media_id") int media_id, @Param("error_message") String error_message)
    {
        onCommentFailed(StandardizedDataItem.ContentType.convertFromMediaType(media_type), media_id, error_message);
    }

    @OnCancel(TaskUserBase.class)
    public void userMessageCancelled(@Param("media_type") String media_type, @Param("media_id") int media_id, @Param("error_message") String error_message)
    {
        onCommentCancelled(StandardizedDataItem.ContentType.convertFromMediaType(media_type), media_id, error_message);
    }

    protected abstract void onCommentSuccess(StandardizedDataItem.ContentType content_type, int media_id);

    protected abstract void onCommentFailed(StandardizedDataItem.ContentType content_type, int media_id, String error_message);

    protected abstract void onCommentCancelled(StandardizedDataItem.ContentType content_type, int media_id, String error_message);
}
