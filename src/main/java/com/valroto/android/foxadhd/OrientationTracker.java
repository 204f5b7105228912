/*
 * Turns raw sensor angles into portrait or landscape readings and smooths them over time. It
 * broadcasts through OrientationBroadcaster when the held orientation equals the target given to
 * the constructor. The constructor picks a 90-degree offset once, so later readings line up with
 * the screen's current orientation. Broadcasts are spaced more than one second apart.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.talletec.android.tsllib.DeviceUtils;

class OrientationTracker extends OrientationEventListener
{
	private static final String TAG = OrientationTracker.class.getName();
	private final Context activity;
	private long lastSampleTime;
	private int lastOrientation;
	private double accumulator;
	private long lastChangeTime;
	private final int targetOrientation;
	private int orientationOffset = 0;

	public OrientationTracker(FragmentActivity activity, int targetOrientation)
	{
		super(activity);
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm != null ? wm.getDefaultDisplay() : null;
		int currentScreenOrientation = DeviceUtils.getScreenOrientation(activity);
		// A 90 offset is used when the rotation and the reported orientation disagree, e.g.
		// rotation 0 while the screen is landscape; with no display the offset stays 0.
		if (display != null) {
			int rotation = display.getRotation();
			switch (rotation) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					if (currentScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						orientationOffset = 90;
					}
					break;

				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					if (currentScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
						orientationOffset = 90;
					}
					break;
			}
		}
		Log.d(TAG, "Using orientation adjustment " + orientationOffset);
		this.activity = activity;
		this.targetOrientation = targetOrientation;
	}

	@Override
	public void onOrientationChanged(int degrees)
	{
		if (degrees != ORIENTATION_UNKNOWN) {
			degrees = (degrees + orientationOffset) % 360;
			int currentOrientation;
			// The bands leave dead zones between them, which map to UNDEFINED. For example, a
			// reading of 350 with offset 90 becomes 80 and counts as landscape, while 130 is
			// undefined.
			if ((degrees > 60 && degrees < 120) || (degrees > 245 && degrees < 305)) {
				currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
			} else if (degrees < 30 || degrees > 330 || (degrees > 150 && degrees < 210)) {
				currentOrientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				currentOrientation = Configuration.ORIENTATION_UNDEFINED;
			}
			long now = System.currentTimeMillis();

			// Only report an orientation once it has been held consistently for a while.
			int smoothedOrientation = smoothOrientation(currentOrientation, now);
			synchronized (this) {
				// The smoothed value is UNDEFINED until the orientation has held long enough, so
				// this fires only on a held target orientation, and at most once per second.
				if (smoothedOrientation == targetOrientation && now - lastChangeTime > 1000) {
					OrientationBroadcaster.sendOrientation(activity, currentOrientation);
					lastChangeTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * The accumulator decays by e to the power of minus the gap in seconds and gains 1 per
	 * matching sample. A different orientation or a gap of 500 ms or more resets it to 0. With
	 * samples 100 ms apart it goes 0, 1, 1.90, 2.72, 3.47, so the fifth equal sample is the first
	 * to exceed 3 and report.
	 */
	private int smoothOrientation(int currentOrientation, long now)
	{
		int resultOrientation = Configuration.ORIENTATION_UNDEFINED;
		long lastSampleInterval = now - lastSampleTime;
		// Ignore data if this sample wasn't close enough to the last.
		if (lastSampleInterval < 500 && lastOrientation == currentOrientation) {
			lastSampleTime = now;
			lastOrientation = currentOrientation;
			accumulator *= Math.exp(-(double) lastSampleInterval / 1000);
			accumulator++;
			if (accumulator > 3) {
				// Require a certain consistency.
				resultOrientation = lastOrientation; // of course == currentOrientation
			}
		} else {
			lastSampleTime = now;
			accumulator = 0;
			lastOrientation = currentOrientation;
		}
		return resultOrientation;
	}
}
