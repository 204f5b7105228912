package com.valroto.android.foxadhd;

/**
 * Implemented by the view that shows the playing content.
 */
public interface ContentHost {
	public PlaybackAction getContentView();
	public void onContentReset();
	public void onContentStart();
	public boolean isContentReady();
}
