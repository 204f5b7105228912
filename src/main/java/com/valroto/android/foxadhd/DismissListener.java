package com.valroto.android.foxadhd;

/**
 * Notified when a dialog has been dismissed
 *
 */
public interface DismissListener {
	/**
	 * Called once the dialog has closed.
	 */
	public void onDismissed();
}
