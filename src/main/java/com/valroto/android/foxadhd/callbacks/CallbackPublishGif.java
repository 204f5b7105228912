/*
 * Hands the outcome of a gif publish to three abstract hooks: the ResponseCreateGif on success, or
 * the error message on failure or cancellation. Each annotated method is bound to TaskUserBase and
 * forwards unchanged the value Groundy reads from its @Param key.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskUserBase;
import com.valroto.android.foxadhd.data.json.ResponseCreateGif;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for publishing a Gif.
 */
public abstract class CallbackPublishGif
{
    /**
     * Success reads the response from the "content" key.
     */
    @OnSuccess(TaskUserBase.class)
    public void userMessageSuccess(@Param("content") ResponseCreateGif response)
    {
        onUserMessageSuccess(response);
    }

    @OnFailure(TaskUserBase.class)
    public void userMessageFailed(@Param("error_message") String error_message)
    {
        onUserMessageFailed(error_message);
    }

    /**
     * Cancellation reads the same "error_message" key as failure.
     */
    @OnCancel(TaskUserBase.class)
    public void userMessageCancelled(@Param("error_message") String error_message)
    {
        onUserMessageCancelled(error_message);
    }

    protected abstract void onUserMessageSuccess(ResponseCreateGif response);

    protected abstract void onUserMessageFailed(String error_message);

    protected abstract void onUserMessageCancelled(String error_message);
}
