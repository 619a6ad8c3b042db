// Stand-in for Play services' GCM network manager (com.google.android.gms:play-services-gcm), which
// no registry here serves: only the members that TimedConnection calls.
package com.google.android.gms.gcm;

/**
 * What a GcmTaskService is told of the task that it runs.
 */
public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
