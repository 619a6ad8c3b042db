// Stand-in for Play services' GCM network manager (com.google.android.gms:play-services-gcm), which
// no registry here serves: only the members that TimedConnection calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs each scheduled task in a new instance of its service at the end of the task's window, on
 * the main looper.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pending> pending = new ArrayList<>();

    private class Pending implements Runnable {
        final Task task;

        Pending(Task task) {
            this.task = task;
        }

        @Override
        public void run() {
            pending.remove(this);
            try {
                task.service.newInstance().onRunTask(new TaskParams(task.tag));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + task.service, e);
            }
        }
    }

    public static GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    /**
     * With updateCurrent, a pending task of the same service and tag is replaced.
     */
    public void schedule(Task task) {
        if (task.updateCurrent) {
            for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
                final Pending p = it.next();
                if (p.task.service == task.service && p.task.tag.equals(task.tag)) {
                    handler.removeCallbacks(p);
                    it.remove();
                }
            }
        }
        final Pending p = new Pending(task);
        pending.add(p);
        handler.postDelayed(p, task.delaySeconds() * 1000);
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
            final Pending p = it.next();
            if (p.task.service == service) {
                handler.removeCallbacks(p);
                it.remove();
            }
        }
    }
}
