/*
 * Routes TaskJsonProfile results to subclass hooks. A successful profile is stored in the
 * UserSession singleton first, so the hooks can read it from there; failure and cancel pass
 * through unchanged.
 */
package com.valroto.android.foxadhd.callbacks;

import android.util.Log;

import com.valroto.android.foxadhd.UserSession;
import com.valroto.android.foxadhd.data.TaskJsonProfile;
import com.valroto.android.foxadhd.data.json.ResponseProfile;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

public abstract class CallbackUserProfile {

    @OnSuccess(TaskJsonProfile.class)
    public void receiveProfileSuccess(@Param("content") ResponseProfile profile) {
        Log.d("CallbackUserProfile", "receiveProfileSuccess on TaskJsonProfile");

        // Runs before onProfileReceiveSuccess, so the hook can rely on UserSession already holding
        // this profile.
        UserSession.getInstance().setProfile(profile);
        onProfileReceiveSuccess(profile);
    }

    @OnFailure(TaskJsonProfile.class)
    public void receiveProfileFailed(@Param("errorMessage") String errorMessage) {
        onProfileReceiveFailed(errorMessage);
    }

    @OnCancel(TaskJsonProfile.class)
    public void receiveProfileCancelled() {
        onProfileReceiveCancelled();
    }

    public abstract void onProfileReceiveSuccess(ResponseProfile profile);

    public abstract void onProfileReceiveFailed(String errorMessage);

    public abstract void onProfileReceiveCancelled();
}
