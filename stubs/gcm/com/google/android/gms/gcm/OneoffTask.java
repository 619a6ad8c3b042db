// Stand-in for Play services' GCM network manager (com.google.android.gms:play-services-gcm), which
// no registry here serves: only the members that TimedConnection calls.
package com.google.android.gms.gcm;

/**
 * A task that runs once, within a window of seconds from when it is scheduled.
 */
public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder.tag, builder.service, builder.updateCurrent);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    @Override
    long delaySeconds() {
        return windowEnd;
    }

    public static class Builder {
        private long windowStart;
        private long windowEnd;
        private String tag;
        private Class<? extends GcmTaskService> service;
        private boolean updateCurrent;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        /**
         * The stand-in has no network state to wait for, so the requirement is accepted and not
         * checked.
         */
        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
