/*
 * Checks the labels WatchRecord produces for the share of a video watched and for elapsed time,
 * right at the edges between buckets.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The buckets a watch record reports its progress and times in. */
public class VideoEventTaggerTest {
    private final VideoEventTagger.WatchRecord record = new VideoEventTagger.WatchRecord("http://h/v", 120000, false);

    @Test
    public void percentBuckets() {
        // With a 120000 ms duration, 29999 is just under a quarter and 30000 is exactly a quarter,
        // so it opens the next bucket. Reaching the full duration gives the top label, written as
        // 75-101%. A position past the duration, or a zero duration, gives 0-0%.
        assertEquals("0-25%", record.formatPercentBucket(29999, 120000));
        assertEquals("25-50%", record.formatPercentBucket(30000, 120000));
        assertEquals("75-101%", record.formatPercentBucket(120000, 120000));
        assertEquals("0-0%", record.formatPercentBucket(120001, 120000));
        assertEquals("0-0%", record.formatPercentBucket(0, 0));
    }

    @Test
    public void timeBuckets() {
        // Times are in milliseconds. The label changes from 10 to 20 at 11000 ms, and from "less
        // than 120" to "more than" at 121000 ms.
        assertEquals("less than 10 seconds", record.formatTimeBucket(10999));
        assertEquals("less than 20 seconds", record.formatTimeBucket(11000));
        assertEquals("less than 120 seconds", record.formatTimeBucket(120999));
        assertEquals("more than 120 seconds", record.formatTimeBucket(121000));
    }
}
