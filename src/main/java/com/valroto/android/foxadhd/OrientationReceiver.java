/*
 * Toggles the host's full-screen mode when a landscape orientation broadcast arrives while content
 * plays. onReceive checks the host's play state, content readiness and the intent action before
 * reading the orientation extra, and any failed check drops the broadcast.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Forwards landscape orientation broadcasts to the host while content is playing
 */
class OrientationReceiver extends BroadcastReceiver{

	private final String tag;
	private final ContentHost host;
	private final int targetOrientation;

	public OrientationReceiver(String tag, ContentHost host){
		this.tag = tag;
		this.host = host;
		targetOrientation = Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(tag, "orientation notification check " + host.getPlayState());
		if (host.getPlayState() != PlaybackAction.PLAY ||
				!host.isContentReady() ||
				!"com.valroto.android.foxadhd.OrientationStatus".equals(intent.getAction())) {
			Log.d(tag, "onReceive orientation change notification - ignore");
			return;
		}

		Log.d(tag, "onReceive orientation change notification request");
		// A missing extra gives ORIENTATION_UNDEFINED, which never equals the landscape target, so
		// no toggle happens.
		int orientation = intent.getIntExtra("orientation", Configuration.ORIENTATION_UNDEFINED);
		if(orientation == targetOrientation) {
			host.toggleFullScreen();
		}
	}
}
