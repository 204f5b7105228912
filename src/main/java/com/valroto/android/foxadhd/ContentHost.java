/*
 * Operations for querying and controlling playback of the content being shown.
 */
package com.valroto.android.foxadhd;

public interface ContentHost {
	public PlaybackAction getPlayState();
	public void toggleFullScreen();
	public void stopContent();
	public boolean isContentReady();
}
