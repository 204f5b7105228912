/*
 * Turns the outcome of a TaskMakeBitlyLink run into three abstract hooks that a subclass
 * implements. Groundy calls the annotated method that matches the result and fills each @Param
 * argument from the result value under that key. The method then forwards it unchanged to the
 * matching hook.
 */
package com.valroto.android.foxadhd.callbacks;

import com.valroto.android.foxadhd.data.TaskMakeBitlyLink;
import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

/**
 * This class is meant to provide a very simple wrapper around the necessary callbacks for creating a bitly link.
 */
public abstract class CallbackBitlyLink
{
	@OnSuccess(TaskMakeBitlyLink.class)
	public void bitlyLinkSuccess(@Param("bitly_url") String bitly_url)
	{
		onBitlyLinkSuccess(bitly_url);
	}
	
	@OnFailure(TaskMakeBitlyLink.class)
	public void bitlyLinkFailed(@Param("error_message") String error_message)
	{
		onBitlyLinkFailed(error_message);
	}
	
	/**
	 * Cancellation reads the same "error_message" key that failure does.
	 */
	@OnCancel(TaskMakeBitlyLink.class)
	public void bitlyLinkCancelled(@Param("error_message") String error_message)
	{
		onBitlyLinkCancelled(error_message);
	}
	
	protected abstract void onBitlyLinkSuccess(String bitly_url);
	
	protected abstract void onBitlyLinkFailed(String error_message);
	
	protected abstract void onBitlyLinkCancelled(String error_message);
}
