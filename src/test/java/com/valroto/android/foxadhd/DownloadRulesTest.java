/*
 * Checks the download path end to end under Robolectric. A signed URL is fetched from the stub
 * server and a changed one is refused. A local file goes through ContentManagement's download
 * service, its encrypted output is checked by size and by its plain tail, and the player then
 * decrypts it back. The device registry's queue and saved-download records are checked across a
 * save and load. The download helper registers a local receiver, runs the service from the intent
 * ContentManagement asked to start, and pumps the main looper until the completion broadcast
 * arrives.
 */
package com.valroto.android.foxadhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.VideoDownloadService;
import com.valroto.android.foxadhd.data.json.RegistryPersistentDeviceState;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/**
 * The rules downloads rest on: the signed download URL the server checks, the encrypted file
 * (24-byte nonce, the first 1 MiB sealed, the rest as is) played back as the original bytes, and
 * the device registry's queue, saved downloads and removal.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Length of the sealed first segment, 1024 × 1024 bytes; the larger test size, SEGMENT +
     * 60000, is chosen so a plain tail follows it.
     */
    private static final int SEGMENT = 1048576;

    /** Forgets the process's state, as AppRun.close does. */
    @After
    public void forgetTheProcess() throws Exception {
        AppRun.forgetTheProcess();
    }

    @Test
    public void serverAcceptsOnlyTheSignedDownloadUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer.start();
        try {
            // The signature is built for hash ep101, and only that hash is swapped below, so the
            // 403 shows the signature covers the hash.
            String signed = FoxAdhdUtils.buildSignedDownloadUrl(context, "unused", "ep101");
            HttpURLConnection download = (HttpURLConnection) new URL(signed).openConnection();
            try (InputStream in = download.getInputStream()) {
                // The body must match the stub server's media file byte for byte, read relative to
                // the working directory.
                assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/episode.mp4").toPath()), in.readAllBytes());
            }
            // getResponseCode reads the status without throwing, and the error body comes from
            // getErrorStream.
            HttpURLConnection otherHash = (HttpURLConnection) new URL(signed.replace("ep101", "ep103")).openConnection();
            assertEquals(403, otherHash.getResponseCode());
            assertEquals("Bad signature", new String(otherHash.getErrorStream().readAllBytes(), "UTF-8"));
        } finally {
            StubServer.stop();
        }
    }

    @Test
    public void encryptedDownloadPlaysBackAsTheOriginal() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RegistryPersistentDeviceState.getInstance().load(activity);
        File decrypted = new File(activity.getCacheDir(), "tmp.mp4");
        // Gives the shadow player a 1000 ms duration and no preparation delay for the path the
        // decrypted copy is expected at, so playback can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(decrypted.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // 60000 fits inside the first segment, so it has no plain tail; SEGMENT + 60000 leaves a
        // 60000-byte tail.
        for (int size : new int[]{60000, SEGMENT + 60000}) {
            byte[] original = new byte[size];
            // Seeding with the size makes each round's bytes repeatable.
            new Random(size).nextBytes(original);
            File source = new File(activity.getFilesDir(), "source.mp4");
            Files.write(source.toPath(), original);

            StandardizedDataItem episode = new StandardizedDataItem();
            episode.contentType = StandardizedDataItem.ContentType.EPISODE_VIDEO;
            // The size doubles as the item id, so each round has its own id and file.
            episode.id = size;
            Intent complete = download(activity, episode, source.toURI().toString());
            String video = complete.getStringExtra(VideoDownloadService.INTENT_PARAM_VIDEO_FILE);
            byte[] written = Files.readAllBytes(new File(video).toPath());
            // 24 nonce bytes plus 16 bytes the sealed segment grows by: 60000 becomes 60040, and
            // 1108576 becomes 1108616.
            assertEquals(size + 24 + 16, written.length);
            // first is the sealed length: 60000 for the small file, all of SEGMENT for the large.
            // The tail then starts at 24 + first + 16, which is 1048616 for the large file and the
            // end of the file for the small one.
            int first = Math.min(size, SEGMENT);
            // after the nonce and the sealed first segment, the rest is written as is
            assertArrayEquals(Arrays.copyOfRange(original, first, size), Arrays.copyOfRange(written, 24 + first + 16, written.length));

            // Records the download with the encrypted flag the service reported, so the player
            // finds a saved file to open.
            RegistryPersistentDeviceState.getInstance().addSavedVideo(episode, video, null, null,
                    complete.getBooleanExtra(VideoDownloadService.INTENT_PARAM_ISENCRYPTED, false));
            // Removes the previous round's decrypted copy, so the compare reads only what this
            // round's playback wrote.
            decrypted.delete();
            WidgetVideoPlayerView player = new WidgetVideoPlayerView(activity);
            player.loadItem(episode, 0, null);
            // Polls for up to 20 s, idling the main looper so the player's posted work runs.
            long end = System.currentTimeMillis() + 20000;
            while (!player.isLoadedItem(episode.id, episode.contentType) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));
        }
    }

    @Test
    public void registryQueuesInOrderRecordsDownloadsAndRemovesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RegistryPersistentDeviceState registry = RegistryPersistentDeviceState.getInstance();
        registry.load(context);
        StandardizedDataItem first = new StandardizedDataItem();
        first.id = 1;
        StandardizedDataItem second = new StandardizedDataItem();
        second.id = 2;
        // The first item queued while nothing is downloading becomes in progress; the second waits
        // behind it.
        registry.queueVideoForDownload(context, first);
        registry.queueVideoForDownload(context, second);
        assertEquals(DownloadStatus.IN_PROGRESS, registry.getDownloadState(1));
        assertEquals(DownloadStatus.QUEUED, registry.getDownloadState(2));

        File video = new File(context.getFilesDir(), "1.mp4");
        File captions = new File(context.getFilesDir(), "1.srt");
        assertTrue(video.createNewFile() && captions.createNewFile());
        registry.addSavedVideo(first, video.getPath(), captions.getPath(), "application/x-subrip", true);
        // Save then load round-trips the registry through storage, so the checks after it read
        // reloaded state.
        registry.save(context);
        registry.load(context);
        assertEquals(DownloadStatus.DOWNLOADED, registry.getDownloadState(1));
        assertTrue(registry.getDownloadedFileMetadata(1).isEncrypted);
        assertEquals(2, registry.nextFromDownloadQueue().id);

        registry.removeSavedVideo(1);
        registry.removeDownloadFromQueue(2);
        assertEquals(DownloadStatus.NOT_DOWNLOADED, registry.getDownloadState(1));
        assertNull(registry.nextFromDownloadQueue());
        // The files may still be on disk when removeSavedVideo returns, so both are polled for up
        // to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while ((video.exists() || captions.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(video.exists() || captions.exists());
    }

    /** Runs the download service as ContentManagement starts it, and returns its completion broadcast. */
    private static Intent download(Context context, StandardizedDataItem episode, String url) throws Exception {
        // A one-element array lets the anonymous receiver hand the intent back to this method.
        Intent[] complete = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the completion type is kept; other types sent on this action are ignored.
                if (intent.getIntExtra(VideoDownloadService.INTENT_PARAM_TYPE, 0) == VideoDownloadService.DOWNLOAD_COMPLETE) {
                    complete[0] = intent;
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(VideoDownloadService.BROADCAST_ACTION_DOWNLOAD_SERVICE));
        ContentManagement.downloadVideo(context, episode.contentType, episode.id, url, "episode" + episode.id);
        // Robolectric records the start request without running the service, so the intent is
        // taken here and fed to a service built by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand with start id 1 runs onStartCommand, which for an IntentService passes the
        // intent to its worker thread.
        Robolectric.buildIntentService(VideoDownloadService.class, started).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (complete[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Unregistered before the assert, so the receiver is removed even when the download times
        // out.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        assertTrue("the download completes", complete[0] != null);
        return complete[0];
    }
}
