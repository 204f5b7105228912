/*
 * Sends and receives orientation changes inside the app through LocalBroadcastManager, so these
 * broadcasts stay in the process. Senders and receivers meet on one fixed action string, and the
 * new orientation travels as the int extra "orientation".
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class OrientationBroadcaster
{
	private static final String TAG = OrientationBroadcaster.class.getName();

	public static void sendOrientation(Context context, int newOrientation)
	{
		Intent intent = new Intent("com.valroto.android.foxadhd.OrientationStatus");
		intent.putExtra("orientation", newOrientation);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void registerListener(Context context, BroadcastReceiver listener)
	{
		Log.d(TAG, "register OrientationStatus listener");
		IntentFilter filter = new IntentFilter("com.valroto.android.foxadhd.OrientationStatus");
		LocalBroadcastManager.getInstance(context).registerReceiver(listener, filter);
	}

	public static void unregisterListener(Context context, BroadcastReceiver listener)
	{
		Log.d(TAG, "unregister OrientationStatus listener");
		// A receiver registered for several filters is removed from all of them by this one call.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
	}
}
