// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tasks queued with it for an activity or fragment: onDestroy drops their callbacks, and
 * after a recreation init and linkCallbacks attach the new callback objects to those still running.
 */
public class CallbacksManager {
    private static final String KEY_TASK_IDS = "com.telly.groundy.key.TASK_IDS";

    final List<TaskHandler> mHandlers = new ArrayList<TaskHandler>();

    /**
     * @param savedInstanceState state saved by onSaveInstanceState of the manager being replaced,
     *                           or null.
     * @param callbacks new callback objects to link to the tasks still running.
     */
    public static CallbacksManager init(Bundle savedInstanceState, Object... callbacks) {
        CallbacksManager manager = new CallbacksManager();
        long[] ids = savedInstanceState == null ? null : savedInstanceState.getLongArray(KEY_TASK_IDS);
        if (ids != null) {
            for (long id : ids) {
                TaskHandler handler = TaskHandler.RUNNING.get(id);
                if (handler != null) {
                    manager.mHandlers.add(handler);
                }
            }
        }
        manager.linkCallbacks(callbacks);
        return manager;
    }

    /**
     * Attaches each object to the tasks of this manager that were given a callback of its class,
     * in place of that callback.
     */
    public void linkCallbacks(Object... callbacks) {
        for (TaskHandler handler : mHandlers) {
            handler.linkCallbacks(callbacks);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        List<Long> running = new ArrayList<Long>();
        for (TaskHandler handler : mHandlers) {
            if (TaskHandler.RUNNING.containsKey(handler.mId)) {
                running.add(handler.mId);
            }
        }
        long[] ids = new long[running.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = running.get(i);
        }
        outState.putLongArray(KEY_TASK_IDS, ids);
    }

    /**
     * Drops the callbacks of this manager's tasks: nothing is delivered to them any more.
     */
    public void onDestroy() {
        for (TaskHandler handler : mHandlers) {
            handler.mCallbacks.clear();
        }
        mHandlers.clear();
    }
}
