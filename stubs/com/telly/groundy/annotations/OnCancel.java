// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy.annotations;

import com.telly.groundy.GroundyTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a callback method called on the main thread when a task of the given class, or of a
 * subclass, is cancelled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnCancel {
    Class<? extends GroundyTask> value();
}
