/*
 * Tracks which episodes one user has seen, kept as a set of ids in a per-user JSON file in the
 * app's files directory. load binds the instance to a user id and reads that user's file. save
 * writes the set back under the same id, and listeners hear when a load finishes. Adding a seen id
 * changes only memory, so the caller must call save to keep it.
 */
package com.valroto.android.foxadhd.data.json;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.data.ISeenEpisodeInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * manages episode seen state for only a single user at a time, stored in a file per user.
 * note: this rely on the caller using the save method after datastore changes
 */
public class RegistryPersistentUserState implements ISeenEpisodeInterface {
    private static final String TAG = RegistryPersistentUserState.class.getName();
    /**
     * The user id fills the placeholder, giving one file per user.
     */
    private static final String FILENAME_FORMAT = "adhd_download_registry_%s.json";

    private final ArrayList<IUserStateRegistryChangeListener> mListeners =
        new ArrayList<IUserStateRegistryChangeListener>();
    private final ObjectMapper mJsonObjectMapper = new ObjectMapper();
    private SeenState mDataStore = new SeenState();
    /**
     * Set by load and used for every file name; null until the first load.
     */
    private String mUid;

    public RegistryPersistentUserState() {
    }

    /**
     * Stores uid before reading, so isValid turns true even when no file exists. Clearing first
     * means a missing or unreadable file leaves an empty set instead of another user's ids.
     */
    public void load(Context context, String uid) {
        if (context == null) {
            Log.e(RegistryPersistentUserState.TAG, "cannot load user settings because context null");
            return;
        }

        mUid = uid;
        String file_name = String.format(FILENAME_FORMAT, mUid);
        File file = new File(context.getFilesDir(), file_name);
        mDataStore.clear();
        try {
            if (file.exists()) {
                mDataStore = mJsonObjectMapper.readValue(file, SeenState.class);
            } else {
                Log.v(RegistryPersistentUserState.TAG, "no saved user settings found");
            }
        } catch (IOException e) {
            Log.e(RegistryPersistentUserState.TAG, e.getMessage());
            e.printStackTrace();
        }
        notifyListenersLoaded();
    }

    // note: this rely on the caller using the save method after datastore changes
    public void save(Context context) {
        if (context == null) {
            Log.e(RegistryPersistentUserState.TAG, "cannot save user settings because context null");
            return;
        }
        // Writes nothing before the first load, since no user id is known yet.
        if (mUid != null) {
            Log.d(RegistryPersistentUserState.TAG, "save user state " + mUid);
            try {
                String file_name = String.format(FILENAME_FORMAT, mUid);
                mJsonObjectMapper.writeValue(new File(context.getFilesDir(), file_name), mDataStore);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the file; the in-memory set and user id stay, so a later save writes the file
     * again. With no load yet, the name is formatted with the text null.
     */
    public void deleteSavedState(Context context) {
        if (context == null) {
            Log.e(RegistryPersistentUserState.TAG, "cannot delete user settings because context null");
            return;
        }

        Log.d(RegistryPersistentUserState.TAG, "delete user state " + mUid);
        String file_name = String.format(FILENAME_FORMAT, mUid);
        File file = new File(context.getFilesDir(), file_name);
        file.delete();
    }

    public boolean isValid() {
        return mUid != null;
    }

    public void addOnChangeListener(IUserStateRegistryChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeOnChangeListener(IUserStateRegistryChangeListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListenersLoaded() {
        for (IUserStateRegistryChangeListener l : mListeners) {
            l.onUserRegistryLoaded();
        }
    }

    @Override
    public boolean hasSeenEpisode(int videoId) {
        return mDataStore.seenEpisodeIds.contains(videoId);
    }

    /**
     * Duplicates are ignored by the set; the change is neither saved nor announced to listeners.
     */
    public void addSeenEpisodeId(int currentVideoId) {
        mDataStore.seenEpisodeIds.add(currentVideoId);
    }

    public interface IUserStateRegistryChangeListener {
        public void onUserRegistryLoaded();
    }

    public static class SeenState {
        public final HashSet<Integer> seenEpisodeIds = new HashSet<Integer>();

        public void clear() {
            seenEpisodeIds.clear();
        }
    }
}
