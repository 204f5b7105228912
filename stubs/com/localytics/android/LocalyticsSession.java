// Stand-in for Localytics' LocalyticsSession (com.localytics.android) as this app calls it: the
// session's opens, closes and tagged events with their attributes are kept until an upload, which
// writes them to the log (android.util.Log) instead of sending them to Localytics.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {
    private static final String TAG = "Localytics";
    /** Kept records, shared by all sessions of the process as the library's store is. */
    private static final List<String> records = new ArrayList<String>();

    public LocalyticsSession(Context context) {
    }

    public void open() {
        keep("open");
    }

    public void close() {
        keep("close");
    }

    public void tagEvent(String event) {
        keep("event " + event);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        keep("event " + event + " " + attributes);
    }

    /**
     * Writes the kept records to the log, oldest first, and forgets them.
     */
    public void upload() {
        synchronized (records) {
            Log.i(TAG, "upload of " + records.size() + " records");
            for (String record : records) {
                Log.i(TAG, record);
            }
            records.clear();
        }
    }

    private static void keep(String record) {
        synchronized (records) {
            records.add(record);
        }
    }
}
