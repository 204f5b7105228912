// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.annotations.OnCancel;
import com.telly.groundy.annotations.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One queued task: runs it on a worker thread and hands its progress and result to its callback
 * objects on the main thread. Apart from the task's own work, everything here runs on the main
 * thread.
 */
public class TaskHandler {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /** Tasks queued whose result has not been delivered yet, by id. */
    static final Map<Long, TaskHandler> RUNNING = new HashMap<Long, TaskHandler>();
    private static long sLastId;

    final long mId = ++sLastId;
    final GroundyTask mTask;
    final int mGroup;
    final List<Object> mCallbacks = new ArrayList<Object>();
    /** Classes of the callbacks given, kept after they are dropped, for linkCallbacks. */
    final Set<Class<?>> mCallbackTypes = new HashSet<Class<?>>();

    TaskHandler(GroundyTask task, int group) {
        mTask = task;
        mGroup = group;
        task.mHandler = this;
    }

    void addCallback(Object callback) {
        mCallbacks.add(callback);
        mCallbackTypes.add(callback.getClass());
    }

    /**
     * Puts each object in place of the callbacks of its class, if one of that class was given to
     * this task.
     */
    void linkCallbacks(Object... callbacks) {
        for (Object callback : callbacks) {
            if (mCallbackTypes.contains(callback.getClass())) {
                for (Object old : new ArrayList<Object>(mCallbacks)) {
                    if (old.getClass() == callback.getClass()) {
                        mCallbacks.remove(old);
                    }
                }
                mCallbacks.add(callback);
            }
        }
    }

    void queue(Context context, Bundle args) {
        mTask.mContext = context.getApplicationContext();
        mTask.mArgs = args;
        RUNNING.put(mId, this);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A task cancelled before it started does not run; its callbacks get its arguments.
                if (mTask.isQuitting()) {
                    deliver(OnCancel.class, mTask.getArgs(), true);
                    return;
                }
                TaskResult result = mTask.doInBackground();
                deliver(mTask.isQuitting() ? OnCancel.class : result.mOutcome, result.mData, true);
            }
        });
    }

    /**
     * Calls, on the main thread, each method of the callbacks attached by then that carries the
     * annotation for this task's class or a superclass, with its @Param arguments from data.
     */
    void deliver(final Class<? extends Annotation> outcome, final Bundle data, final boolean last) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (last) {
                    RUNNING.remove(mId);
                }
                for (Object callback : new ArrayList<Object>(mCallbacks)) {
                    for (Method method : callback.getClass().getMethods()) {
                        Annotation annotation = method.getAnnotation(outcome);
                        if (annotation != null) {
                            invoke(callback, method, annotation, data);
                        }
                    }
                }
            }
        });
    }

    private void invoke(Object callback, Method method, Annotation annotation, Bundle data) {
        try {
            Class<?> taskClass = (Class<?>) annotation.annotationType().getMethod("value").invoke(annotation);
            if (!taskClass.isInstance(mTask)) {
                return;
            }
            Class<?>[] types = method.getParameterTypes();
            Annotation[][] paramAnnotations = method.getParameterAnnotations();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                for (Annotation paramAnnotation : paramAnnotations[i]) {
                    if (paramAnnotation instanceof Param) {
                        values[i] = data.get(((Param) paramAnnotation).value());
                    }
                }
                if (values[i] == null && types[i].isPrimitive()) {
                    values[i] = Array.get(Array.newInstance(types[i], 1), 0);
                }
            }
            // Callbacks are often anonymous classes, whose methods are not accessible from here.
            method.setAccessible(true);
            method.invoke(callback, values);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void removeCallbacks(Object callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Makes the task quit: isQuitting() turns true and its result goes to the OnCancel callbacks.
     * The reason and the listener are not used; the app passes none.
     */
    public void cancel(Context context, int reason, GroundyManager.CancelListener listener) {
        mTask.mQuitting = true;
    }
}
