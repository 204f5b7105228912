/*
 * Shared callback for user tasks whose results carry no data. Groundy calls the annotated methods
 * for TaskUserBase results, and each one forwards to a protected hook for the subclass.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskUserBase;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * these tasks just have success, failed and cancelled responses, can share the callback class.
 */
public abstract class CallbackUserSimple {

    @OnSuccess(TaskUserBase.class)
    public void userMessageSuccess() {
        onUserMessageSuccess();
    }

    @OnFailure(TaskUserBase.class)
    public void userMessageFailed(@Param("error_message") String errorMessage) {
        onUserMessageFailed(errorMessage);
    }

    @OnCancel(TaskUserBase.class)
    public void userMessageCancelled(@Param("error_message") String errorMessage) {
        // Unlike success, cancellation also reads an error_message value and passes it to the
        // hook.
        onUserMessageCancelled(errorMessage);
    }

    protected abstract void onUserMessageCancelled(String errorMessage);

    protected abstract void onUserMessageFailed(String errorMessage);

    protected abstract void onUserMessageSuccess();
}
