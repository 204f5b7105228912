/*
 * Turns the result of a TaskUserLogin run into a signed-in session. On success it stores the uid,
 * sig, time, Facebook flag and profile in the UserSession singleton, then hands the profile to the
 * subclass; failure and cancel only forward to their hooks. Groundy calls the annotated methods,
 * filling each @Param from the task's result by its key, and subclasses implement only the three
 * abstract hooks.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.UserSession;
import com.valroto.android.foxadhd.data.TaskUserLogin;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * task response, callback class
 */
public abstract class CallbackUserLogin {

    @OnSuccess(TaskUserLogin.class)
    public void receiveLoginProfileSuccess(@Param("uid") String uid,
                                           @Param("sig") String sig,
                                           @Param("time") int time,
                                           @Param("isfb") boolean isfb,
                                           @Param("content") ResponseProfile profile) {
        // The session is written before the hook runs, so the subclass already sees a logged-in
        // UserSession.
        UserSession.getInstance().login(uid, sig, time, isfb, profile);
        onProfileReceiveSuccess(profile);
    }

    @OnFailure(TaskUserLogin.class)
    public void receiveLoginProfileFailed(@Param("error_message") String errorMessage) {
        onProfileReceiveFailed(errorMessage);
    }

    @OnCancel(TaskUserLogin.class)
    public void receiveLoginProfileCancelled() {
        onProfileReceiveCancelled();
    }

    public abstract void onProfileReceiveSuccess(ResponseProfile profile);

    public abstract void onProfileReceiveFailed(String errorMessage);

    public abstract void onProfileReceiveCancelled();
}
