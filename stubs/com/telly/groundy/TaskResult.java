// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.annotation.Annotation;

/**
 * What a task ends with: its outcome (the annotation of the callbacks it goes to) and the values
 * added under keys, which fill the callbacks' @Param arguments.
 */
public class TaskResult {
    final Class<? extends Annotation> mOutcome;
    final Bundle mData = new Bundle();

    TaskResult(Class<? extends Annotation> outcome) {
        mOutcome = outcome;
    }

    public TaskResult add(String key, String value) {
        mData.putString(key, value);
        return this;
    }

    public TaskResult add(String key, int value) {
        mData.putInt(key, value);
        return this;
    }

    public TaskResult add(String key, boolean value) {
        mData.putBoolean(key, value);
        return this;
    }

    public TaskResult add(String key, Serializable value) {
        mData.putSerializable(key, value);
        return this;
    }

    public TaskResult add(String key, Parcelable value) {
        mData.putParcelable(key, value);
        return this;
    }

    public TaskResult add(String key, Parcelable[] value) {
        mData.putParcelableArray(key, value);
        return this;
    }
}
