// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;

/**
 * A unit of background work: doInBackground runs on a worker thread with the arguments given to
 * the Groundy builder, and its result goes to the callbacks on the main thread.
 */
public abstract class GroundyTask {
    private static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";

    Context mContext;
    Bundle mArgs;
    TaskHandler mHandler;
    volatile boolean mQuitting;

    protected abstract TaskResult doInBackground();

    protected Context getContext() {
        return mContext;
    }

    protected Bundle getArgs() {
        return mArgs;
    }

    protected String getStringArg(String key) {
        return mArgs.getString(key);
    }

    protected String getStringArg(String key, String defaultValue) {
        return mArgs.getString(key, defaultValue);
    }

    protected int getIntArg(String key) {
        return mArgs.getInt(key);
    }

    protected int getIntArg(String key, int defaultValue) {
        return mArgs.getInt(key, defaultValue);
    }

    protected long getLongArg(String key) {
        return mArgs.getLong(key);
    }

    protected long getLongArg(String key, long defaultValue) {
        return mArgs.getLong(key, defaultValue);
    }

    protected boolean getBooleanArg(String key) {
        return mArgs.getBoolean(key);
    }

    protected boolean getBooleanArg(String key, boolean defaultValue) {
        return mArgs.getBoolean(key, defaultValue);
    }

    /**
     * @return true when the device has a connected network.
     */
    protected boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return true once the task was cancelled; it should stop soon, and its result goes to the
     *         OnCancel callbacks whatever it is.
     */
    public boolean isQuitting() {
        return mQuitting;
    }

    public void updateProgress(int progress) {
        updateProgress(progress, null);
    }

    /**
     * Sends the progress, under "com.telly.groundy.key.PROGRESS", and the keys of extra to the
     * OnProgress callbacks.
     */
    public void updateProgress(int progress, Bundle extra) {
        Bundle data = extra == null ? new Bundle() : new Bundle(extra);
        data.putInt(KEY_PROGRESS, progress);
        mHandler.deliver(OnProgress.class, data, false);
    }

    protected TaskResult succeeded() {
        return new TaskResult(OnSuccess.class);
    }

    protected TaskResult failed() {
        return new TaskResult(OnFailure.class);
    }

    protected TaskResult cancelled() {
        return new TaskResult(OnCancel.class);
    }

    /**
     * A task may say that its instance can be kept for another run. This replacement makes a new
     * instance for every run, so it doesn't ask.
     */
    protected boolean canBeCached() {
        return false;
    }
}
