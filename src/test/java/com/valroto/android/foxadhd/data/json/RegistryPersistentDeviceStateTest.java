/*
 * Writes three queued videos and one saved video through the singleton registry, saves them to its
 * file, and loads them back into the same instance. The assertions therefore rely on load
 * replacing in-memory state with what was written. They check the saved video's fields, its file
 * metadata and the download status of each queued id.
 */
package com.valroto.android.foxadhd.data.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.valroto.android.foxadhd.DownloadStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device's saved and queued videos, written to its file and read back by the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistryPersistentDeviceStateTest {
    @Test
    public void savedAndQueuedVideosAreReadBackAsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        RegistryPersistentDeviceState registry = RegistryPersistentDeviceState.getInstance();
        // Loading first starts the registry from its file before anything is queued.
        registry.load(context);
        registry.queueVideoForDownload(context, episode(101, "Sock Opera"));
        registry.queueVideoForDownload(context, episode(102, "Moon Janitors"));
        registry.queueVideoForDownload(context, episode(103, "Pizza Patrol"));
        // Video 101 is queued and also saved with its file names and caption type. The final true
        // reads back as isEncrypted.
        registry.addSavedVideo(episode(101, "Sock Opera"), "/files/101.mp4", "/files/101.srt", "application/x-subrip", true);
        // Changes mark the registry dirty until they are saved; after the reload below it must be
        // clean.
        assertTrue(registry.isDirty());
        registry.save(context);

        registry.load(context);
        assertFalse(registry.isDirty());
        // Only the saved video is listed, not the ones that are only queued.
        assertEquals(1, registry.getSavedVideos().size());
        assertEquals("Sock Opera", registry.getSavedVideos().get(0).episodeShowName);
        assertEquals(StandardizedDataItem.ContentType.EPISODE_VIDEO, registry.getSavedVideos().get(0).contentType);
        RegistryPersistentDeviceState.DownloadState.DownloadMetaData file = registry.getDownloadedFileMetadata(101);
        assertEquals("/files/101.mp4", file.videoFilename);
        assertEquals("/files/101.srt", file.captionFilename);
        assertTrue(file.isEncrypted);
        // After the reload, 102 is the first queued video that is not saved yet and reads
        // IN_PROGRESS. 103 is still QUEUED and 101 is DOWNLOADED.
        assertEquals(DownloadStatus.IN_PROGRESS, registry.getDownloadState(102));
        assertEquals(DownloadStatus.QUEUED, registry.getDownloadState(103));
        assertEquals(DownloadStatus.DOWNLOADED, registry.getDownloadState(101));
    }

    /**
     * Builds an episode with only its type, id and show name set.
     */
    private static StandardizedDataItem episode(int id, String show) {
        StandardizedDataItem item = new StandardizedDataItem();
        item.contentType = StandardizedDataItem.ContentType.EPISODE_VIDEO;
        item.id = id;
        item.episodeShowName = show;
        return item;
    }
}
