/*
 * Vibrates for a settable duration without blocking the caller: vibrate starts a thread that runs
 * the vibrator call on a second thread, waits at most one second for it and then interrupts it.
 * The Vibrator is looked up once; when the lookup fails or gives null, vibrate does nothing.
 */
package com.priravik.driver.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrationHelper {
    private final Vibrator vibrator;
    private long duration;
    private final Runnable vibrateTask = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            try {
                // duration is read when the task runs, so a setDuration before that applies; any
                // error, such as a missing permission, is swallowed.
                vibrator.vibrate(duration);
            } catch (Throwable ignored) {
            }
        }
    };
    private final Runnable safeVibrateTask = new Runnable() {

        @Override
        public void run() {
            final Thread task = new Thread(vibrateTask);

            task.start();

            try {
                task.join(1000l);
            } catch (Throwable ignored) {
            }

            task.interrupt();
        }
    };
    public VibrationHelper(Context context, long duration) {
        Vibrator vibrator;

        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Throwable e) {
            vibrator = null;
        }

        this.vibrator = vibrator;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void vibrate() {
        if (null != vibrator) {
            final Thread task = new Thread(safeVibrateTask);
            task.start();
        }
    }
}
