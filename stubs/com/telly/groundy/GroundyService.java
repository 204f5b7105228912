// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

/**
 * Only holds the type that cancel listeners are given; tasks run in TaskHandler, not in a service.
 */
public class GroundyService {

    /**
     * The answer to a cancel; callers only receive it.
     */
    public static class CancelGroupResponse {
    }
}
