package com.valroto.android.foxadhd.data;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.talletec.android.tsllib.DownloadUtils;
import com.telly.groundy.CallbacksManager;
import com.telly.groundy.Groundy;
import com.telly.groundy.GroundyManager;
import com.telly.groundy.GroundyService;
import com.telly.groundy.TaskResult;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.Param;
import com.valroto.android.foxadhd.callbacks.CallbackBitlyLink;
import com.valroto.android.foxadhd.callbacks.CallbackPublishGif;
import com.valroto.android.foxadhd.data.json.ResponseCreateGif;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.StubServer;

/**
 * Tasks started as ContentServiceManagement starts them hand their outcome to their callback
 * classes on the main thread; the server at url_base is stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskCallbacksTest {
    /** The server's short link to short 201 from its start. */
    private static final String LINK = "http://127.0.0.1:8765/b/s201t0";

    private static CountDownLatch release;
    private final List<String> events = new ArrayList<String>();
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        release = new CountDownLatch(1);
    }

    @Test
    public void progressThenResultReachTheCallbackOnTheMainThread() throws Exception {
        startBitly(DownloadingBitlyTask.class, 0, new Recorder(""));
        awaitOutcome();

        assertEquals("progress 100", events.get(events.size() - 2));
        assertEquals("success " + LINK, events.get(events.size() - 1));
    }

    @Test
    public void failureReachesACallbackBoundToTheBaseTask() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Groundy.create(TaskCreateGif.class)
                .arg("uid", "u1")
                .arg("frameset", "f1")
                .arg("startFrame", 0)
                .arg("endFrame", 10)
                .callbackManager(CallbacksManager.init(null))
                .callback(new CallbackPublishGif() {
                    @Override
                    protected void onUserMessageSuccess(ResponseCreateGif response) {
                        record("success");
                    }

                    @Override
                    protected void onUserMessageFailed(String error) {
                        record("failed " + error);
                    }

                    @Override
                    protected void onUserMessageCancelled(String error) {
                        record("cancelled");
                    }
                })
                .a(context);
        awaitOutcome();

        assertEquals(Arrays.asList("failed Network unavailable"), events);
    }

    @Test
    public void cancelledGroupGoesToOnCancel() throws Exception {
        startBitly(HeldBitlyTask.class, 5, new Recorder(""));
        GroundyManager.cancelTasksByGroup(context, 5, new GroundyManager.CancelListener() {
            @Override
            public void onCancelResult(int group, GroundyService.CancelGroupResponse response) {
                record("group " + group);
            }
        });
        release.countDown();
        awaitOutcome();

        assertEquals(Arrays.asList("group 5", "cancelled null"), events);
    }

    @Test
    public void onlyTheCallbackLinkedAfterRecreationGetsTheResult() throws Exception {
        CallbacksManager destroyed = startBitly(HeldBitlyTask.class, 0, new Recorder("old "),
                new Recorder("unlinked ") { });
        Bundle state = new Bundle();
        destroyed.onSaveInstanceState(state);
        destroyed.onDestroy();
        CallbacksManager.init(state, new Recorder("new "));
        release.countDown();
        awaitOutcome();

        assertEquals(Arrays.asList("new success " + LINK), events);
    }

    /** As ContentServiceManagement.makeBitlyLink starts it, in a group. */
    private CallbacksManager startBitly(Class<? extends TaskMakeBitlyLink> task, int group, Recorder... callbacks) {
        CallbacksManager manager = CallbacksManager.init(null);
        Groundy groundy = Groundy.create(task)
                .arg("media_type", "short")
                .arg("media_id", 201)
                .arg("start_time", 0)
                .group(group)
                .callbackManager(manager);
        for (Recorder callback : callbacks) {
            groundy.callback(callback);
        }
        groundy.a(context);
        return manager;
    }

    private void record(String event) {
        events.add(Looper.myLooper() == getMainLooper() ? event : "off the main thread");
    }

    /** Lets the main looper run the deliveries until the task's outcome has arrived. */
    private void awaitOutcome() throws InterruptedException {
        for (int i = 0; i < 500 && !String.valueOf(events).matches(".*(success|failed|cancelled).*"); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Asks for the link only once the test releases it. */
    public static class HeldBitlyTask extends TaskMakeBitlyLink {
        @Override
        protected TaskResult doInBackground() {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.doInBackground();
        }
    }

    /** Fetches a video through tsllib's DownloadUtils, which posts the task's progress, first. */
    public static class DownloadingBitlyTask extends TaskMakeBitlyLink {
        @Override
        protected TaskResult doInBackground() {
            try {
                File video = File.createTempFile("video", null, getContext().getCacheDir());
                DownloadUtils.download(getContext(), "http://127.0.0.1:8765/media/episode.mp4", video, DownloadUtils.progressListener(this));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return super.doInBackground();
        }
    }

    private class Recorder extends CallbackBitlyLink {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @OnProgress(TaskMakeBitlyLink.class)
        public void progress(@Param("com.telly.groundy.key.PROGRESS") int progress) {
            record(name + "progress " + progress);
        }

        @Override
        protected void onBitlyLinkSuccess(String link) {
            record(name + "success " + link);
        }

        @Override
        protected void onBitlyLinkFailed(String error) {
            record(name + "failed " + error);
        }

        @Override
        protected void onBitlyLinkCancelled(String error) {
            record(name + "cancelled " + error);
        }
    }
}
