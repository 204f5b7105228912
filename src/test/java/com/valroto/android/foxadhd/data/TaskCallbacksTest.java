/*
 * Runs ContentServiceManagement.getFile against StubServer, which is started once for the whole
 * class, and records each callback as a string in events. record replaces any delivery made off
 * the main looper with a marker. awaitOutcome drains the main looper until a final event shows up,
 * so each assertion checks both which callbacks arrived and on which thread. The third test saves
 * and destroys a CallbacksManager while its task is still running, then rebuilds it from the saved
 * Bundle with a new Recorder. It checks that the result is sent to the new Recorder only.
 */
package com.valroto.android.foxadhd.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.telly.groundy.CallbacksManager;
import com.valroto.android.foxadhd.callbacks.CallbackDownloadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * A content task started by ContentServiceManagement hands its progress and outcome to its
 * callback class on the main thread, through the Groundy replacement; the server is stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskCallbacksTest {
    /**
     * A loopback URL on the stub server; the first test expects the file behind it to be 60000
     * bytes.
     */
    private static final String VIDEO = "http://127.0.0.1:8765/media/episode.mp4";

    /**
     * JUnit makes a new instance for each test method, so the list starts empty in every test.
     */
    private final List<String> events = new ArrayList<String>();
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void progressThenTheFileReachTheCallbackOnTheMainThread() throws Exception {
        // init(null) creates a manager with no saved state.
        ContentServiceManagement.getFile(context, CallbacksManager.init(null), VIDEO, 0, false, new Recorder(""));
        awaitOutcome();

        // Recorder keeps only progress 100, so the second-to-last event is the final progress
        // report and the last one is the success.
        assertEquals("progress 100", events.get(events.size() - 2));
        String file = events.get(events.size() - 1);
        assertTrue(file, file.startsWith("success " + VIDEO + " "));
        // The file path is whatever follows the URL and a space in the success string; the
        // downloaded file must be 60000 bytes long.
        assertEquals(new File(file.substring(("success " + VIDEO + " ").length())).length(), 60000);
    }

    @Test
    public void aMissingFileIsAFailure() throws Exception {
        ContentServiceManagement.getFile(context, CallbacksManager.init(null), VIDEO + ".missing", 0, false, new Recorder(""));
        awaitOutcome();

        // The list must hold only the failure, with no progress 100 recorded before it.
        assertEquals(Arrays.asList("failed Network error."), events);
    }

    @Test
    public void onlyTheCallbackLinkedAfterRecreationGetsTheResult() throws Exception {
        // The task starts on a manager that is then saved and destroyed. awaitOutcome runs only
        // after the new manager is linked with its own Recorder.
        CallbacksManager destroyed = CallbacksManager.init(null);
        ContentServiceManagement.getFile(context, destroyed, VIDEO, 0, false, new Recorder("old "));
        Bundle state = new Bundle();
        destroyed.onSaveInstanceState(state);
        destroyed.onDestroy();
        CallbacksManager.init(state, new Recorder("new "));
        awaitOutcome();

        // Every event must carry the "new " prefix. That shuts out both deliveries to the old
        // Recorder and the unprefixed off-main-thread marker.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("new success"));
        for (String event : events) {
            assertTrue(events.toString(), event.startsWith("new "));
        }
    }

    private void record(String event) {
        // An off-thread delivery is stored without the Recorder's name, so it fails both the
        // prefix and the exact-list checks.
        events.add(Looper.myLooper() == getMainLooper() ? event : "off the main thread");
    }

    /** Lets the main looper run the deliveries until the task's outcome has arrived. */
    private void awaitOutcome() throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about 5 seconds, and stops at the first final
        // word in the list's string form. If time runs out, the method just returns and the
        // assertions that follow fail.
        for (int i = 0; i < 500 && !String.valueOf(events).matches(".*(success|failed|cancelled).*"); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * It is an inner class so that record can add to this test's events; name tells the old and
     * new Recorders apart.
     */
    private class Recorder extends CallbackDownloadFile {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onReceiveFileSuccess(String url, int request_id, String file) {
            record(name + "success " + url + " " + file);
        }

        @Override
        public void onReceiveFileFailed(String url, int request_id, String error) {
            record(name + "failed " + error);
        }

        @Override
        public void onProgressUpdate(int request_id, int progress) {
            // Progress steps before 100 are dropped, so the tests do not depend on how many steps
            // the task reports.
            if (progress == 100) {
                record(name + "progress " + progress);
            }
        }

        @Override
        public void onReceiveFileCancelled(String url, int request_id) {
            record(name + "cancelled");
        }
    }
}
