package ru.priravik.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main (UI) thread through one shared Handler.
 */
public final class UiThread {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
