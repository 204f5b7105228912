// Replacement of the Groundy library's API (com.telly.groundy) as this app calls it.
package com.telly.groundy;

import android.content.Context;

import java.util.ArrayList;

/**
 * Cancels queued and running tasks by group.
 */
public class GroundyManager {

    /**
     * Told, once the tasks are cancelled, the group they were cancelled by.
     */
    public interface CancelListener {
        void onCancelResult(int groupId, GroundyService.CancelGroupResponse cancelGroupResponse);
    }

    /**
     * Cancels every task of the group not yet delivered, as TaskHandler.cancel does, then tells
     * the listener.
     */
    public static void cancelTasksByGroup(Context context, int groupId, CancelListener listener) {
        for (TaskHandler handler : new ArrayList<TaskHandler>(TaskHandler.RUNNING.values())) {
            if (handler.mGroup == groupId) {
                handler.cancel(context, 0, null);
            }
        }
        listener.onCancelResult(groupId, new GroundyService.CancelGroupResponse());
    }
}
