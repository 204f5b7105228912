/*
 * Forwards the outcome of a TaskGigyaRegistration run to three abstract hooks. Groundy calls the
 * annotated method that matches the result and fills each argument from the value under its @Param
 * key.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskGigyaRegistration;
import com.valroto.android.foxadhd.data.json.ResponseGigyaReg;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for registering a user.
 */
public abstract class CallbackGigyaRegistration
{
	@OnSuccess(TaskGigyaRegistration.class)
	public void userMessageSuccess(@Param("email") String email,  @Param("response") ResponseGigyaReg response)
	{
		onGigyaRegSuccess(email, response);
	}
	
	/**
	 * The error code comes from "errorCode" while the message uses "error_message"; both must
	 * match the keys the task writes.
	 */
	@OnFailure(TaskGigyaRegistration.class)
	public void userMessageFailed(@Param("email") String email, @Param("errorCode") int error_code, @Param("error_message") String error_message)
	{
		// The hook takes the message before the code, the reverse of the order they arrive in
		// here.
		onGigyaRegFailed(email, error_message, error_code);
	}
	
	@OnCancel(TaskGigyaRegistration.class)
	public void userMessageCancelled(@Param("email") String email, @Param("errorCode") int error_code, @Param("error_message") String error_message)
	{
		onGigyaRegCancelled(email, error_message, error_code);
	}
	
	protected abstract void onGigyaRegSuccess(String email, ResponseGigyaReg response);
	
	protected abstract void onGigyaRegFailed(String email, String error_message, int error_code);
	
	protected abstract void onGigyaRegCancelled(String email, String error_message, int error_code);
}
