/*
 * Shares one lazily created daemon Timer across callers; both schedule methods create it on demand
 * under the lock, and cancel stops and drops it so the next schedule starts a fresh one while
 * tasks on the old timer end.
 */
package com.priravik.driver.util;

import java.util.Timer;
import java.util.TimerTask;

public abstract class TimerUtils {
    private static Timer timer;
    private static final Object sync = new Object();

    public static Timer getTimer() {
        synchronized (sync) {
            if (null == timer) {
                timer = new Timer(true);
            }

            return timer;
        }
    }

    public static void schedule(TimerTask task, long delay, long period) {
        getTimer().schedule(task, delay, period);
    }

    public static void purge() {
        // Reads the field without the lock and never creates a timer.
        final Timer t = timer;
        if (null != t)
            t.purge();
    }

    public static void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        getTimer().scheduleAtFixedRate(task, delay, period);
    }

    public static void cancel() {
        Timer t;

        synchronized (sync) {
            t = timer;
            timer = null;
        }

        if (null != t) {
            t.cancel();
            t.purge();
        }
    }
}
