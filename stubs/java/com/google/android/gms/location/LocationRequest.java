/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): how often and
 * how precisely location fixes are wanted. Written for this project from its callers.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private boolean explicitFastestInterval;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
        interval = millis;
        if (!explicitFastestInterval)
            fastestInterval = (long) (millis / 6.0);
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0)
            throw new IllegalArgumentException("invalid interval: " + millis);
        explicitFastestInterval = true;
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            // Only these three priorities pass here; Play services' LocationRequest also accepts
            // PRIORITY_LOW_POWER (104), which this stub rejects with this exception.
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    public int getPriority() {
        return priority;
    }

}
