/*
 * Keeps the app's offline-video records in one process-wide instance: downloaded items with their
 * file metadata, plus an ordered download queue. Its DownloadState is written to and read from a
 * JSON file in the app's files directory. Mutating methods change only memory, set the dirty flag
 * and notify registered listeners; nothing reaches disk until the caller runs save. load replaces
 * the in-memory store from the file and then fires the loaded callback. The head of the
 * insertion-ordered queue is treated as the download in progress.
 */
package com.valroto.android.foxadhd.data.json;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * to manage offline videos and queued downloads. everything is stored in a file so the state
 * persists when the app is shut off.
 * note: this rely on the caller using the save method after datastore changes
 */
public class RegistryPersistentDeviceState {
    private static final String TAG = RegistryPersistentDeviceState.class.getName();
    private static final String FILENAME = "adhd_download_registry.json";
    /**
     * Created lazily by getInstance; its store stays empty until load runs.
     */
    private static RegistryPersistentDeviceState INSTANCE;

    /**
     * Notified in registration order; a listener added twice is called twice.
     */
    private final ArrayList<IDeviceRegistryChangeListener> mListeners =
        new ArrayList<IDeviceRegistryChangeListener>();
    // uses a jackson library to handle json objectmapping into datastore fields.
    private final ObjectMapper mJsonObjectMapper = new ObjectMapper();
    // actual mutable datastore. has custom accessors for maps contained within.
    private DownloadState mDataStore = new DownloadState();
    /**
     * Set by the mutating calls, and cleared by load and by a save that succeeds.
     */
    private boolean mIsDirty = false;

    private RegistryPersistentDeviceState() {
    }

    public static RegistryPersistentDeviceState getInstance() {
        if (RegistryPersistentDeviceState.INSTANCE == null) {
            RegistryPersistentDeviceState.INSTANCE = new RegistryPersistentDeviceState();

        }
        return RegistryPersistentDeviceState.INSTANCE;
    }

    /**
     * Clears the current store first, so a missing or unreadable file leaves it empty rather than
     * holding stale entries; a readable file replaces the store with a new DownloadState.
     * Listeners hear onDeviceRegistryLoaded in both cases.
     */
    public void load(Context context) {
        if (context == null) {
            Log.e(RegistryPersistentDeviceState.TAG, "cannot load user settings because context null");
            return;
        }

        File file = new File(context.getFilesDir(), FILENAME);
        mIsDirty = false;
        mDataStore.clear();
        try {
            if (file.exists()) {
                mDataStore = mJsonObjectMapper.readValue(file, DownloadState.class);
            } else {
                Log.v(RegistryPersistentDeviceState.TAG, "no saved user settings found");
            }
        } catch (IOException e) {
            Log.e(RegistryPersistentDeviceState.TAG, e.getMessage());
            e.printStackTrace();
        }
        notifyListenersLoaded();
    }

    // note: this rely on the caller using the save method after datastore changes
    public void save(Context context) {
        if (context == null) {
            Log.e(RegistryPersistentDeviceState.TAG, "cannot save settings because context null");
            return;
        }

        Log.d(RegistryPersistentDeviceState.TAG, "save device state");
        // Writes the whole store at once, overwriting the file; if writing fails, the dirty flag
        // stays set, so isDirty still reports unsaved changes.
        try {
            mJsonObjectMapper.writeValue(new File(context.getFilesDir(), FILENAME), mDataStore);
            mIsDirty = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file and empties memory, but neither notifies listeners nor clears the dirty
     * flag.
     */
    public void deleteSavedState(Context context) {
        if (context == null) {
            Log.e(RegistryPersistentDeviceState.TAG, "cannot delete settings because context null");
            return;
        }

        Log.d(RegistryPersistentDeviceState.TAG, "delete device state");
        File file = new File(context.getFilesDir(), FILENAME);
        file.delete();

        mDataStore.clear();
    }

    public void addOnChangeListener(IDeviceRegistryChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnChangeListener(IDeviceRegistryChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Passes item as given, which is null when a removal found nothing.
     */
    private void notifyListenersDownloadUpdate(StandardizedDataItem item, RegistryState state) {
        for (IDeviceRegistryChangeListener listener : mListeners) {
            listener.onDownloadedRegistryUpdate(item, state);
        }

    }

    private void notifyListenersLoaded() {
        for (IDeviceRegistryChangeListener listener : mListeners) {
            listener.onDeviceRegistryLoaded();
        }
    }

    /**
     * Returns a new list in the order downloads were recorded, so callers can change it without
     * touching the store.
     */
    public ArrayList<StandardizedDataItem> getSavedVideos() {
        return new ArrayList<>(mDataStore.downloadedItems.values());

    }

    /**
     * Marks the item downloaded and records where its video and captions live. Removing it from
     * the queue first always fires a REMOVED event, even when it wasn't queued. ADDED follows only
     * for a new id, so a repeat call keeps the first paths.
     */
    public void addSavedVideo(StandardizedDataItem item, String path, String captionPath,
                              String captionMimeType, boolean isEncrypted) {
        mIsDirty = true;
        this.removeDownloadFromQueue(item.id);
        if (!mDataStore.hasDownload(item.id)) {
            mDataStore.recordDownload(item, path, captionPath, captionMimeType, isEncrypted);
            notifyListenersDownloadUpdate(item, RegistryState.ADDED);
        }
    }

    /**
     * Drops the item and its metadata, then deletes its files on a new thread so disk work stays
     * off the caller's thread. The metadata must be read before removeDownloaded, which erases it.
     * REMOVED fires even for an unknown id, with a null item, and nothing is saved here.
     */
    public void removeSavedVideo(int videoId) {
        mIsDirty = true;
        final DownloadState.DownloadMetaData metadata = mDataStore.downloadedIdMetadataMap.get(videoId);
        StandardizedDataItem item = mDataStore.removeDownloaded(videoId);
        if (metadata != null) {
            // delete the video and caption files off the calling thread
            new Thread(new Runnable() {
                public void run() {
                    File videoFile = new File(metadata.videoFilename);
                    videoFile.delete();
                    if (metadata.captionFilename != null) {
                        File captionFile = new File(metadata.captionFilename);
                        captionFile.delete();
                    }
                }
            }).start();
        }
        notifyListenersDownloadUpdate(item, RegistryState.REMOVED);
    }

    /**
     * Queues only ids not yet downloaded. Re-queuing an id that is already queued replaces its
     * item but keeps its place, since a LinkedHashMap keeps the first insertion order: after
     * queuing 5, 7, then 5 again, 5 is still at the head.
     */
    public void queueVideoForDownload(Context context, StandardizedDataItem item) {
        if (!mDataStore.hasDownload(item.id)) {
            mIsDirty = true;
            mDataStore.queuedItems.put(item.id, item);
            notifyListenersDownloadUpdate(item, RegistryState.QUEUED);
        }
    }

    /**
     * Sets the dirty flag and fires REMOVED even when the id wasn't queued, in which case the item
     * passed is null.
     */
    public void removeDownloadFromQueue(int videoId) {
        mIsDirty = true;
        StandardizedDataItem item = mDataStore.removeQueued(videoId);
        notifyListenersDownloadUpdate(item, RegistryState.REMOVED);
    }

    public boolean isDownloaded(int id) {
        return mDataStore.hasDownload(id);
    }

    /**
     * Returns the queue head without removing it, or null when the queue is empty.
     */
    public StandardizedDataItem nextFromDownloadQueue() {
        return mDataStore.getCurrent();

    }

    /**
     * Null when the id isn't queued.
     */
    public StandardizedDataItem getQueuedVideo(int videoId) {
        return mDataStore.queuedItems.get(videoId);
    }

    /**
     * True only for the first key in insertion order; with a queue of 7 then 9, id 7 is current
     * and 9 is not. headKey is unboxed for the comparison, so values compare numerically.
     */
    public boolean isCurrentDownload(int videoId) {
        Set<Integer> keys = mDataStore.queuedItems.keySet();
        if (keys.iterator().hasNext()) {
            Integer headKey = keys.iterator().next();
            if (headKey == videoId) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloadQueuedOrInprogress(int videoId) {
        return mDataStore.queuedItems.containsKey(videoId);
    }

    /**
     * Checks downloads before the queue, so an id present in both reports DOWNLOADED. For a queue
     * of 7 then 9, id 7 gives IN_PROGRESS, 9 gives QUEUED, and an id in neither gives
     * NOT_DOWNLOADED.
     */
    public DownloadStatus getDownloadState(int videoId) {
        if (isDownloaded(videoId)) {
            return DownloadStatus.DOWNLOADED;
        } else if (isDownloadQueuedOrInprogress(videoId)) {
            if (isCurrentDownload(videoId)) {
                return DownloadStatus.IN_PROGRESS;

            } else {
                return DownloadStatus.QUEUED;
            }
        } else {
            return DownloadStatus.NOT_DOWNLOADED;

        }
    }

    /**
     * Returns the stored metadata object itself, or null for an id never downloaded.
     */
    public DownloadState.DownloadMetaData getDownloadedFileMetadata(int videoId) {
        return mDataStore.downloadedIdMetadataMap.get(videoId);
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    /**
     * load fires onDeviceRegistryLoaded; add, queue and remove calls fire
     * onDownloadedRegistryUpdate with the matching RegistryState.
     */
    public interface IDeviceRegistryChangeListener {
        public void onDeviceRegistryLoaded();

        public void onDownloadedRegistryUpdate(StandardizedDataItem item, RegistryState state);

    }

    public enum RegistryState {
        ADDED, QUEUED, REMOVED
    }

    /**
     * Datastore class that is used for persitance to file via the jackson library to serialize this object
     */
    public static class DownloadState {
        // contains all downloads complete and metadata to support deletion and playlist see downloadedIdMetadataMap
        private final Map<Integer, StandardizedDataItem> downloadedItems =
            Collections.synchronizedMap(new LinkedHashMap<Integer, StandardizedDataItem>());

        // maps download complete object to location of video/captions on file. note: must stay in sync with downloadedItems Map
        private final HashMap<Integer, DownloadMetaData> downloadedIdMetadataMap =
            new HashMap<Integer, DownloadMetaData>();
        // queued downloads in insertion order; the first entry is the current download
        private final Map<Integer, StandardizedDataItem> queuedItems =
            Collections.synchronizedMap(new LinkedHashMap<Integer, StandardizedDataItem>());

        /**
         * Jackson builds the store through this constructor, then fills the maps through the
         * setters below.
         */
        public DownloadState() {
        }

        public Map<Integer, StandardizedDataItem> getDownloadedItems() {
            return downloadedItems;
        }

        /**
         * Setters copy into the existing final maps instead of replacing them, keeping the
         * synchronized insertion-ordered wrappers. Jackson reads JSON objects into LinkedHashMaps
         * by default and turns their string keys back into Integers, so file order, and with it
         * the queue head, survives a reload.
         */
        public void setDownloadedItems(Map<Integer, StandardizedDataItem> input) {
            downloadedItems.clear();
            downloadedItems.putAll(input);
        }

        public HashMap<Integer, DownloadMetaData> getDownloadedIdMetadataMap() {
            return downloadedIdMetadataMap;
        }

        public void setDownloadedIdMetadataMap(HashMap<Integer, DownloadMetaData> input) {
            downloadedIdMetadataMap.clear();
            downloadedIdMetadataMap.putAll(input);
        }

        public Map<Integer, StandardizedDataItem> getQueuedItems() {
            return queuedItems;
        }

        public void setQueuedItems(Map<Integer, StandardizedDataItem> input) {
            queuedItems.clear();
            queuedItems.putAll(input);
        }

        /**
         * Moves an item from the queue into the downloads, storing its file metadata under the
         * same id so both download maps stay in step.
         */
        @JsonIgnore
        void recordDownload(StandardizedDataItem item, String path, String captionPath,
                            String captionMimeType, boolean isEncrypted) {
            queuedItems.remove(item.id);
            downloadedItems.put(item.id, item);
            downloadedIdMetadataMap.put(
                item.id, new DownloadMetaData(path, captionPath, captionMimeType, isEncrypted));
        }

        @JsonIgnore
        boolean hasDownload(int videoId) {
            return downloadedItems.containsKey(videoId);
        }

        /**
         * retrieve from the top of queue.. ie first in
         *
         * @return the first in download (head of queue)
         */
        @JsonIgnore
        StandardizedDataItem getCurrent() {
            // get current download
            StandardizedDataItem currentDownload = null;
            // Takes the first entry of the insertion-ordered queue; the catch covers the queue
            // emptying between hasNext and next.
            try {
                Iterator<Map.Entry<Integer, StandardizedDataItem>> iter = queuedItems.entrySet().iterator();
                currentDownload = iter.hasNext() ? iter.next().getValue() : null;
            } catch (NoSuchElementException e) {
                currentDownload = null;
            }
            return currentDownload;
        }

        /**
         * Removes an id from the downloads, its metadata and the queue, but only when it was
         * downloaded; otherwise it returns null and leaves the queue untouched.
         */
        @JsonIgnore
        StandardizedDataItem removeDownloaded(int videoId) {
            StandardizedDataItem value = null;
            if (downloadedItems.containsKey(videoId)) {
                value = downloadedItems.get(videoId);
                downloadedItems.remove(videoId);
                downloadedIdMetadataMap.remove(videoId);
                queuedItems.remove(videoId);
            }
            return value;
        }

        /**
         * Empties all three maps in place, keeping the same map objects.
         */
        @JsonIgnore
        public void clear() {
            downloadedItems.clear();
            downloadedIdMetadataMap.clear();
            queuedItems.clear();
        }

        /**
         * Returns the removed item, or null when the id wasn't queued.
         */
        @JsonIgnore
        public StandardizedDataItem removeQueued(int videoId) {
            return queuedItems.remove(videoId);
        }

        /**
         * captionFilename is null if there is no caption.
         */
        public static class DownloadMetaData {
            public String videoFilename;
            public String captionFilename;
            public String captionMimeType;
            public boolean isEncrypted;

            // required for jackson
            public DownloadMetaData() {
            }

            /**
             * The filename argument is the video file's path.
             */
            public DownloadMetaData(String filename, String captionFilename, String captionMimeType,
                                    boolean isEncrypted) {
                this.videoFilename = filename;
                this.captionFilename = captionFilename;
                this.captionMimeType = captionMimeType;
                this.isEncrypted = isEncrypted;
            }

        }

    }
}
