/*
 * Names the three playback commands: play, pause and stop.
 */
package com.valroto.android.foxadhd;

enum PlaybackAction { PLAY, PAUSE, STOP }
