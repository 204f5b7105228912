/*
 * Collects one WatchRecord per video viewing and reports them as Localytics "Video Watched"
 * events. A player creates a record, updates it during playback through updateProgress and the
 * record methods, and queues it on the shared instance with addRecord. flushRecords later tags
 * every queued record with the given session and empties the queue. Each report turns the raw
 * counters into bucketed text values, such as percent watched and time ranges, alongside the raw
 * numbers.
 */
package com.valroto.android.foxadhd;

import android.util.Log;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoEventTagger {
	private static final String TAG = VideoEventTagger.class.getName();

	private static final VideoEventTagger INSTANCE = new VideoEventTagger();

	/**
	 * Queued records waiting for the next flushRecords call.
	 */
	private final ArrayList<WatchRecord> records = new ArrayList<WatchRecord>();

	private VideoEventTagger() {
	}

	public static VideoEventTagger getInstance() {
		return INSTANCE;
	}

	public static class WatchRecord {

		/**
		 * Lower bounds of the percent ranges; the last value, 101, lets exactly 100 percent fall
		 * in the 75-101% range.
		 */
		private static final int[] PERCENT_BUCKETS = { 0, 25, 50, 75, 101 };
		/**
		 * Upper limits in seconds for the time ranges; anything past 120 seconds is reported as
		 * "more than 120 seconds".
		 */
		private static final int[] TIME_BUCKETS = { 10, 20, 30, 60, 120 };
		private final String contentUrl;
		private final boolean enteredFullscreen;
		private boolean encounteredError;
		private boolean completed;
		private int watchedTime;
		private final int videoDuration;
		public boolean playbackStalled;
		public boolean playbackStarted;
		public boolean orientationChanged;
		private int pauseCount;
		public int scrubCount;

		private int seekBackCount;
		private int seekForwardCount;

		public WatchRecord(String contentUrl, int videoDuration, boolean enteredFullscreen) {
			super();
			this.contentUrl = contentUrl;
			this.videoDuration = videoDuration;
			this.enteredFullscreen = enteredFullscreen;
		}

		/**
		 * E.g. 30000 ms of a 120000 ms video gives 25, reported as "25-50%"; a zero or negative
		 * duration, a position past the end or a negative position returns "0-0%".
		 */
		String formatPercentBucket(int ms, int duration) {
			String defaultString = "0-0%";
			if (duration <= 0 || ms > duration) return defaultString;

			int percentPlayed = (int) ((ms * 100f) / duration);
			for (int i = 0; i < PERCENT_BUCKETS.length - 1; ++i) {
				if (percentPlayed >= PERCENT_BUCKETS[i] && percentPlayed < PERCENT_BUCKETS[i + 1]) {
					defaultString = String.format("%d-%d%%", PERCENT_BUCKETS[i], PERCENT_BUCKETS[i + 1]);
					break;
				}
			}

			return defaultString;
		}

		/**
		 * Truncates to whole seconds and returns the first limit not below them: 45000 ms is 45 s,
		 * "less than 60 seconds", and 120999 ms is still 120 s, "less than 120 seconds".
		 */
		String formatTimeBucket(int ms) {
			int seconds = ms / 1000;
			if (seconds > VideoEventTagger.WatchRecord.TIME_BUCKETS[VideoEventTagger.WatchRecord.TIME_BUCKETS.length - 1])
				return String.format("more than %d seconds",
						VideoEventTagger.WatchRecord.TIME_BUCKETS[VideoEventTagger.WatchRecord.TIME_BUCKETS.length - 1]);

			for (int i = 0; i < VideoEventTagger.WatchRecord.TIME_BUCKETS.length; ++i) {
				if (seconds <= TIME_BUCKETS[i]) {
					return String.format("less than %d seconds", TIME_BUCKETS[i]);
				}
			}

			return "less than 0 seconds";
		}

		String yesNo(boolean val) {
			return val ? "YES" : "NO";
		}

		public void updateProgress(int ms) {

			// Completion is marked only when a reported position equals the duration exactly.
			if (ms == videoDuration) {
				completed = true;
			}
			// Keeps the furthest position seen, so seeking backward does not reduce the watched
			// time.
			watchedTime = Math.max(ms, watchedTime);

		}

		void reportTo(LocalyticsSession session) {
			HashMap<String, String> attrs = new HashMap<String, String>();
			attrs.put("Bucketed Percent Completed", formatPercentBucket(watchedTime, videoDuration));
			attrs.put("Bucketed Time Watched", formatTimeBucket(watchedTime));
			attrs.put("Bucketed Video Duration", formatTimeBucket(videoDuration));
			attrs.put("Did Complete Video", yesNo(completed));
			attrs.put("Did Encounter Error", yesNo(encounteredError));
			attrs.put("Did Enter Fullscreen", yesNo(enteredFullscreen));
			attrs.put("Did Orientation Change", yesNo(orientationChanged));
			attrs.put("Did Start Playback", yesNo(playbackStarted));
			attrs.put("Did Playback Stall", yesNo(playbackStalled));
			attrs.put("Did Pause", yesNo(pauseCount > 0));
			attrs.put("Did Scrub", yesNo(scrubCount > 0));
			attrs.put("Raw Content URL", contentUrl);
			attrs.put("Raw Duration Watched", String.valueOf(watchedTime));
			attrs.put("Raw Video Duration", String.valueOf(videoDuration));
			attrs.put("Raw Pause Count", String.valueOf(pauseCount));
			attrs.put("Raw Scrub Count", String.valueOf(scrubCount));
			attrs.put("Raw Seek Backwards Count", String.valueOf(seekBackCount));
			attrs.put("Raw Seek Forward Count", String.valueOf(seekForwardCount));
			// These four attributes are always sent as NO or 0.
			attrs.put("Did Get Backgrounded", yesNo(false));
			attrs.put("Raw Backgrounded Count", String.valueOf(0));
			attrs.put("Raw Playback Stall Count", String.valueOf(0));
			attrs.put("Raw Buffer Time", String.valueOf(0));
			session.tagEvent("Video Watched", attrs);
		}

		public void recordPause() {
			++pauseCount;
		}

		public void recordSeekForward() {
			++seekForwardCount;

		}

		public void recordSeekBackward() {
			++seekBackCount;
		}

		public void recordError() {
			encounteredError = true;
		}

	}

	public void addRecord(WatchRecord rec) {
		// Records with a null or empty content URL are dropped and never reported.
		if (rec != null && rec.contentUrl != null && !rec.contentUrl.isEmpty()) records.add(rec);
	}

	public void flushRecords(LocalyticsSession session) {

		for (WatchRecord rec : records) {
			try {
				// Errors are caught per record, so one failed report does not stop the rest; every
				// record is removed afterwards, reported or not.
				rec.reportTo(session);
			} catch (RuntimeException e) {
				Log.e(TAG, "Error while tagging video events", e);
			}
		}
		records.clear();
	}
}
