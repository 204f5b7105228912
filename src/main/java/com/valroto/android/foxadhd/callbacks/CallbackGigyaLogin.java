/*
 * Delivers the outcome of a TaskGigyaLogin run to three abstract hooks, each given the user's
 * email. Every handler logs a debug line, then calls its hook inside a try block. An exception
 * thrown by the subclass is therefore printed and swallowed instead of propagating back to the
 * Groundy caller.
 */
package com.valroto.android.foxadhd.callbacks;

import android.util.Log;

import com.valroto.android.foxadhd.data.TaskGigyaLogin;
import com.valroto.android.foxadhd.data.json.ResponseGigyaLogin;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for logging in a user.
 *
 */
public abstract class CallbackGigyaLogin
{
	/**
	 * The log tag is the fully qualified class name, as returned by getName.
	 */
	private static final String TAG = CallbackGigyaLogin.class.getName();
	
    @OnSuccess(TaskGigyaLogin.class)
	public void userMessageSuccess(@Param("email") String email,  @Param("response") ResponseGigyaLogin response)
	{
    	Log.d(TAG, "Received gigya success callback");
		// Because any Exception is caught here, a failing hook leaves no trace but the printed
		// stack trace.
		try
		{
			onGigyaLoginSuccess(email, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

    @OnFailure(TaskGigyaLogin.class)
	public void userMessageFailed(@Param("email") String email, @Param("error_message") String error_message)
	{
		
    	Log.d(TAG, "Received gigya fail callback");
    	try
		{
			onGigyaLoginFailed(email, error_message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancellation reads the same "error_message" key as failure.
	 */
	@OnCancel(TaskGigyaLogin.class)
	public void userMessageCancelled(@Param("email") String email, @Param("error_message") String error_message)
	{
		Log.d(TAG, "Received gigya cancel callback");
		try
		{
			onGigyaLoginCancelled(email, error_message);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected abstract void onGigyaLoginSuccess(String email, ResponseGigyaLogin response);
	
	protected abstract void onGigyaLoginFailed(String email, String error_message);
	
	protected abstract void onGigyaLoginCancelled(String email, String error_message);
}
