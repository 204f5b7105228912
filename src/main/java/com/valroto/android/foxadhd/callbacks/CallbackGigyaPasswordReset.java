/*
 * Relays the outcome of a TaskGigyaPasswordReset run to three abstract hooks. Groundy calls the
 * annotated method for success, failure or cancellation and fills each argument from the result
 * value under its @Param key.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskGigyaPasswordReset;
import com.valroto.android.foxadhd.data.json.ResponseGigyaPasswordReset;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for resetting a user's password.
 */
public abstract class CallbackGigyaPasswordReset
{
    /**
     * Only success hands the email on, together with the ResponseGigyaPasswordReset.
     */
    @OnSuccess(TaskGigyaPasswordReset.class)
	public void userMessageSuccess(@Param("email") String email,  @Param("response") ResponseGigyaPasswordReset response)
	{
        onGigyaRecoverySuccess(email, response);
    }
	
    /**
     * The email is read from the result but dropped here; the failure and cancel hooks receive
     * only the error message.
     */
    @OnFailure(TaskGigyaPasswordReset.class)
	public void userMessageFailed(@Param("email") String email, @Param("error_message") String error_message)
	{
		onGigyaRecoveryFailed(error_message);
	}
	
	@OnCancel(TaskGigyaPasswordReset.class)
	public void userMessageCancelled(@Param("email") String email, @Param("error_message") String error_message)
	{
		onGigyaRecoveryCancelled(error_message);
	}
	
	protected abstract void onGigyaRecoverySuccess(String email, ResponseGigyaPasswordReset response);
	
	protected abstract void onGigyaRecoveryFailed(String error_message);
	
	protected abstract void onGigyaRecoveryCancelled(String error_message);
}
