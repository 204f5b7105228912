/*
 * Runs a background thread that takes videos from the persistent device registry's download queue
 * one at a time, starts each download and waits for its outcome. Three parties share queueLock:
 * the registry listener signals queueChanged when an entry becomes QUEUED, DownloadResultReceiver
 * records the result in the registry and signals downloadFinished, and DownloadQueueMonitor waits
 * on both conditions. The fragment is retained, so one thread lives for the fragment's whole life.
 * It is replaced when the registry loads for a different username and interrupted in onDestroy.
 */
package com.valroto.android.foxadhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.VideoDownloadService;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A fragment to manage executing download queue
 */
public class DownloadQueueFragment extends Fragment implements RegistryPersistentDeviceState.IDeviceRegistryChangeListener {

    private static final String TAG = DownloadQueueFragment.class.getName();

    /**
     * Registered in onCreate and unregistered in onDestroy rather than tied to resume and pause,
     * so download results still arrive while the fragment is not visible.
     */
    private final DownloadResultReceiver downloadReceiver = new DownloadResultReceiver();

    public RegistryPersistentDeviceState registry;

    private Context appContext;

    private Thread monitorThread;
    /**
     * Username whose registry the current monitor serves. It starts as null, so the first
     * onDeviceRegistryLoaded always replaces the thread started in onCreate.
     */
    private String lastRegistryId;

    /**
     * Both conditions belong to this lock, so every signalAll and await happens while it is held.
     */
    final Lock queueLock = new ReentrantLock();
    // notified when download completes or fails
    final Condition downloadFinished = queueLock.newCondition();
    // notified when queue is changed
    final Condition queueChanged = queueLock.newCondition();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the monitor thread and the receiver across activity
        // recreation, so onCreate and onDestroy run once per fragment.
        setRetainInstance(true);

        registry = RegistryPersistentDeviceState.getInstance();
        registry.addOnChangeListener(this);

        final IntentFilter downloadFilter = new IntentFilter("com.talletec.downloadservice.broadcastaction");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, downloadFilter);

        // The monitor starts downloads with the application context rather than with the activity.
        appContext = getActivity().getApplicationContext();
        monitorThread = new Thread(new DownloadQueueMonitor());
        monitorThread.start();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
        registry.removeOnChangeListener(this);
        monitorThread.interrupt();

        super.onDestroy();
    }

    @Override
    public void onDeviceRegistryLoaded() {
        // For example, if the registry loads for "a" and then again for "a", nothing changes; a
        // load for "b" interrupts the old monitor and starts a new one.
        String thisRegistryId = UserSession.getInstance().getUsername();
        if (!thisRegistryId.equals(lastRegistryId)) {
            // The old thread leaves its loop at its next interrupt check, lockInterruptibly or
            // await.
            monitorThread.interrupt();
            monitorThread = new Thread(new DownloadQueueMonitor());
            monitorThread.start();
            lastRegistryId = thisRegistryId;
        }
    }

    @Override
    public void onDownloadedRegistryUpdate(StandardizedDataItem entry, RegistryPersistentDeviceState.RegistryState newState) {
        // Only transitions to QUEUED wake an idle monitor. The monitor sees the head leaving the
        // queue through downloadFinished or its timed wait.
        if (newState == RegistryPersistentDeviceState.RegistryState.QUEUED) {
            queueLock.lock();
            try {
                queueChanged.signalAll();
            } finally {
                queueLock.unlock();
            }
        }
    }

    private class DownloadResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.talletec.downloadservice.broadcastaction".equals(intent.getAction())) {
                // DOWNLOAD_COMPLETE is taken as a finished download and DOWNLOAD_FAILED as a failed
                // one; any other value, including the default 0, is ignored.
                switch (intent.getIntExtra("com.talletec.downloadservice.command_type", 0)) {
                    case VideoDownloadService.DOWNLOAD_COMPLETE:
                        Bundle downloadTaskBundle = intent.getParcelableExtra("com.talletec.downloadservice.extra");
                        String videoFile = intent.getStringExtra("com.talletec.downloadservice.videofile");
                        String captionsFile = intent.getStringExtra("com.talletec.downloadservice.captionfile");
                        String captionsMimeType = intent.getStringExtra("com.talletec.downloadservice.captionmimetype");
                        boolean isProtected = intent.getBooleanExtra("com.talletec.downloadservice.secure", false);

                        // The item id is recovered from the task bundle that the download was
                        // started with.
                        int id = ContentManagement.getDownloadVideoItemId(downloadTaskBundle);
                        Log.d(TAG, "complete " + id);
                        StandardizedDataItem queuedVideo = registry.getQueuedVideo(id);
                        // The saved video is recorded only if the registry still lists the id as
                        // queued; the monitor is signalled either way.
                        if (queuedVideo != null) {
                            registry.addSavedVideo(queuedVideo, videoFile, captionsFile, captionsMimeType, isProtected);
                            registry.save(getActivity());
                        }
                        // The monitor rereads the queue head after waking and leaves its wait loop
                        // only once the head is no longer the item it started.
                        signalDownloadFinished();
                        break;
                    case VideoDownloadService.DOWNLOAD_FAILED:
                        downloadTaskBundle = intent.getParcelableExtra("com.talletec.downloadservice.extra");
                        id = ContentManagement.getDownloadVideoItemId(downloadTaskBundle);
                        Log.d(TAG, "failed " + id);
                        // Removing the failed item from the queue changes the head, so the
                        // monitor's wait loop ends and it moves on.
                        registry.removeDownloadFromQueue(id);
                        signalDownloadFinished();
                        break;
                }
            }
        }

        private void signalDownloadFinished() {
            queueLock.lock();
            try {
                downloadFinished.signalAll();
            } finally {
                queueLock.unlock();
            }
        }
    }


    /**
     * Each pass either waits on queueChanged while the queue is empty, or starts the head item and
     * waits until the head changes.
     */
    private class DownloadQueueMonitor implements Runnable {
        public StandardizedDataItem currentItem;

        @Override
        public void run() {
            Log.i(TAG, "Download queue monitor thread starting");
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // wait for something to be queued
                    if (registry.nextFromDownloadQueue() == null) {
                        queueLock.lockInterruptibly();
                        try {
                            while (registry.nextFromDownloadQueue() == null) {
                                queueChanged.await();
                            }
                        } finally {
                            queueLock.unlock();
                        }
                    } else {
                        queueLock.lockInterruptibly();
                        try {
                            // re-initialize cancel list
                            VideoDownloadService.clearCancelList();

                            // The queue is read again under the lock because it may have changed
                            // since the unlocked check; null sends the loop around again.
                            currentItem = registry.nextFromDownloadQueue();
                            if (currentItem != null) {
                                Log.v(TAG, "Processing next queue item");
                                ContentManagement.downloadVideo(appContext,
                                        currentItem.contentType,
                                        currentItem.id,
                                        FoxAdhdUtils.buildSignedDownloadUrl(getActivity(), currentItem.videoUrl, currentItem.downloadHashKey),
                                        currentItem.downloadHashKey);
                                //wait for download to finish
                                while (true) {
                                    StandardizedDataItem queueHead = registry.nextFromDownloadQueue();
                                    if (queueHead != null && queueHead.id == currentItem.id) {
                                        // await releases queueLock while it waits, which lets the
                                        // receiver signal. The timeout rechecks the head at least
                                        // every 10 seconds; a completion broadcast at 3 s wakes it
                                        // early, and with no broadcast it checks at 10 s, 20 s and
                                        // so on.
                                        downloadFinished.await(10, TimeUnit.SECONDS);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } catch (NoSuchAlgorithmException e) {
                            Log.e(TAG, "Video download failed", e);
                        } finally {
                            queueLock.unlock();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Reached when an interrupt hits lockInterruptibly or await; an interrupt that
                // lands between those calls ends the loop quietly through the while check.
                Log.i(TAG, "Download queue monitor thread exiting");
            }
        }
    }

}
