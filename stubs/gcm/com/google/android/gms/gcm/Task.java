// Stand-in for Play services' GCM network manager (com.google.android.gms:play-services-gcm), which
// no registry here serves: only the members that TimedConnection calls.
package com.google.android.gms.gcm;

/**
 * A unit of work for a GcmTaskService, named by its tag.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final String tag;
    final Class<? extends GcmTaskService> service;
    final boolean updateCurrent;

    Task(String tag, Class<? extends GcmTaskService> service, boolean updateCurrent) {
        this.tag = tag;
        this.service = service;
        this.updateCurrent = updateCurrent;
    }

    /**
     * Seconds from scheduling after which the task runs at the latest.
     */
    abstract long delaySeconds();
}
