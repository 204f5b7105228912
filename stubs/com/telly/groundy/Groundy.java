// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder of a task: its arguments, group, callbacks and callbacks manager; a(Context) queues it.
 */
public class Groundy {
    private final Class<? extends GroundyTask> mTaskClass;
    private final Bundle mArgs = new Bundle();
    private final List<Object> mCallbacks = new ArrayList<Object>();
    private CallbacksManager mCallbacksManager;
    private int mGroup;

    private Groundy(Class<? extends GroundyTask> taskClass) {
        mTaskClass = taskClass;
    }

    public static Groundy create(Class<? extends GroundyTask> taskClass) {
        return new Groundy(taskClass);
    }

    /**
     * The manager holds the task's callbacks, so that its onDestroy drops them.
     */
    public Groundy callbackManager(CallbacksManager callbacksManager) {
        mCallbacksManager = callbacksManager;
        return this;
    }

    /**
     * Tasks of a group are cancelled together by GroundyManager.cancelTasksByGroup.
     */
    public Groundy group(int group) {
        mGroup = group;
        return this;
    }

    public Groundy arg(String key, String value) {
        mArgs.putString(key, value);
        return this;
    }

    public Groundy arg(String key, int value) {
        mArgs.putInt(key, value);
        return this;
    }

    public Groundy arg(String key, long value) {
        mArgs.putLong(key, value);
        return this;
    }

    public Groundy arg(String key, boolean value) {
        mArgs.putBoolean(key, value);
        return this;
    }

    public Groundy arg(String key, Serializable value) {
        mArgs.putSerializable(key, value);
        return this;
    }

    /**
     * Adds an object whose annotated methods receive the task's progress and result.
     */
    public Groundy callback(Object callback) {
        mCallbacks.add(callback);
        return this;
    }

    /**
     * Queues the task; it runs on a worker thread.
     *
     * @return the handle to cancel the task or drop callbacks.
     */
    public TaskHandler a(Context context) {
        GroundyTask task;
        try {
            task = mTaskClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create task " + mTaskClass.getName(), e);
        }
        TaskHandler handler = new TaskHandler(task, mGroup);
        for (Object callback : mCallbacks) {
            handler.addCallback(callback);
        }
        if (mCallbacksManager != null) {
            mCallbacksManager.mHandlers.add(handler);
        }
        handler.queue(context, mArgs);
        return handler;
    }
}
