/*
 * Collects statistics on the rhythm and spacing of single-finger taps on a background Looper
 * thread. track() starts that thread on the first qualifying tap, then forwards copies of later
 * taps to its MonitorHandler. A tap is sent at once when the previous send was at least a second
 * earlier; closer taps are held and batched. The handler keeps the last minute of samples sorted
 * by the gap between down times, each with its distance to the nearest earlier tap. It publishes
 * the shortest and middle gap and distance into the static timings array, which getTimingsText()
 * formats while under 20 seconds old; stopTracking() quits the thread.
 */
package com.priravik.driver.ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.priravik.driver.app.DriverApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.priravik.tools.UiThread;

public abstract class TouchTracker {
    private static volatile boolean tracking;
    /**
     * Elapsed-realtime of the last message sent to the monitor thread; 0 means nothing has been
     * sent yet.
     */
    private static long lastTapTime;
    private static Handler handler;
    /**
     * Holds shortest gap, middle gap, shortest distance and middle distance, replaced whole by the
     * monitor thread.
     */
    private static volatile int[] timings;
    private static volatile long timingsTime;
    /**
     * Copies of held-back taps, touched only by track() and the delayed runnable it posts.
     */
    private final static List<MotionEvent> pendingEvents = new ArrayList<>(0);

    /**
     * Returns null unless timings were published under 20 seconds ago on the elapsed-realtime
     * clock and hold data. Separators alternate '-' and ',', so {120, 340, 5, 18} becomes
     * 120-340,5-18.
     */
    public static CharSequence getTimingsText() {
        final long t = timingsTime, dt;
        if (t != 0 && (dt = SystemClock.elapsedRealtime() - t) >= 0 && dt < 20000L) {
            final int[] data = timings;
            if (data != null && data.length > 0) {
                final StringBuilder result = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    if (i > 0) {
                        result.append((i % 2 == 0) ? ',' : '-');
                    }
                    result.append(data[i]);
                }
                return result;
            }
        }
        return null;
    }

    public static void track(final MotionEvent ev) {
        // Only single-pointer ACTION_DOWN events count. While not tracking, such a tap only starts
        // the monitor thread, unless DriverApplication.isInternalStart is set, and is not itself
        // recorded. Later taps are dropped until the handler is published.
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getPointerCount() == 1) {
            if (tracking) {
                final Handler handler = TouchTracker.handler;
                if (handler != null) {
                    // A copy is sent because the framework may recycle the original event once
                    // dispatch ends.
                    final MotionEvent copy = MotionEvent.obtain(ev);
                    final long lastTapTime = TouchTracker.lastTapTime;
                    final long now = SystemClock.elapsedRealtime();
                    final int pendingLength = pendingEvents.size();
                    // Sends now when nothing was sent yet, when the clock reads earlier than the
                    // last send, or when a full second has passed; any held taps go along, with
                    // the current tap last in the array. Example: taps at 10000, 10400 and 11100
                    // ms send the first alone, hold the second, and then send [10400, 11100]
                    // together.
                    if (lastTapTime == 0 || now < lastTapTime || now - lastTapTime >= 1000) {
                        final Message msg = Message.obtain();
                        msg.what = MonitorHandler.HANDLE_MOTION_EVENT;
                        if (pendingLength > 0) {
                            final MotionEvent[] evs = new MotionEvent[pendingLength + 1];
                            pendingEvents.toArray(evs);
                            pendingEvents.clear();
                            evs[evs.length - 1] = copy;
                            msg.obj = evs;
                        } else {
                            msg.obj = copy;
                        }
                        TouchTracker.lastTapTime = now;
                        try {
                            handler.sendMessage(msg);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        // taps closer than a second apart are batched and sent together later
                        pendingEvents.add(copy);
                        // Only the first held tap schedules a flush, 900 ms later. The flush sends
                        // only if lastTapTime still equals the value captured here, meaning no
                        // send happened meanwhile. In the example above, the flush at 11300 finds
                        // 11100 and does nothing.
                        if (pendingLength == 0) {
                            UiThread.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (tracking && TouchTracker.handler != null) {
                                        if (lastTapTime == TouchTracker.lastTapTime) {
                                            final int len = pendingEvents.size();
                                            if (len > 0) {
                                                final Message msg = Message.obtain();
                                                msg.what = MonitorHandler.HANDLE_MOTION_EVENT;
                                                final MotionEvent[] evs = new MotionEvent[len];
                                                pendingEvents.toArray(evs);
                                                pendingEvents.clear();
                                                msg.obj = evs;
                                                TouchTracker.lastTapTime = SystemClock.elapsedRealtime();
                                                try {
                                                    TouchTracker.handler.sendMessage(msg);
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }, 900);
                        }
                    }
                }
            } else {
                if (!DriverApplication.isInternalStart) {
                    tracking = true;
                    timings = null;
                    new Thread(new MonitorThread()).start();
                }
            }
        }
    }

    /**
     * If the thread has not published its handler yet, its startup runnable later sees tracking
     * off and quits by itself.
     */
    public static void stopTracking() {
        final Handler handler = TouchTracker.handler;
        if (handler != null) {
            final Message msg = Message.obtain();
            msg.what = MonitorHandler.HANDLE_QUIT;
            try {
                handler.sendMessage(msg);
            } catch (Throwable ignored) {
            }
            TouchTracker.handler = null;
        }
        TouchTracker.tracking = false;
    }

    /**
     * The handler is published through UiThread, where track() reads it, and only while tracking
     * is still on. Looper.loop() blocks until a quit message arrives.
     */
    private static class MonitorThread implements Runnable {
        @Override
        public void run() {
            Looper.prepare();
            final Handler mh = new MonitorHandler(Looper.myLooper());
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (tracking) {
                        handler = mh;
                    } else {
                        final Message msg = Message.obtain();
                        msg.what = MonitorHandler.HANDLE_QUIT;
                        try {
                            mh.sendMessage(msg);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
            Looper.loop();
        }
    }

    private static class MonitorHandler extends Handler {
        static final int HANDLE_MOTION_EVENT = 1;
        static final int HANDLE_QUIT = 2;

        private long lastDownTime = Long.MIN_VALUE;
        private final List<TouchSample> samples = new ArrayList<>(120);

        public MonitorHandler(Looper looper) {
            super(looper);
        }

        /**
         * The very first tap, and any gap that is not positive or does not fit an int, only update
         * lastDownTime. samples stays in ascending interval order. Scanning from the end, entries
         * more than 60 seconds older than this tap are removed, and e becomes the last index whose
         * interval is at most the new one, so inserting after e keeps the order. queuedInterval
         * ends as the smallest whole-pixel distance to a kept sample, or Integer.MAX_VALUE when
         * none remain.
         */
        private void recordSample(final MotionEvent ev, boolean updateTimings) {
            final long downTime = ev.getDownTime();
            if (lastDownTime != Long.MIN_VALUE) {
                long interval = downTime - lastDownTime;
                if (interval > 0 && interval < Integer.MAX_VALUE) {
                    try {
                        final float x = ev.getX(), y = ev.getY();
                        int queuedInterval = Integer.MAX_VALUE, e = -1;
                        final int size = samples.size();
                        for (int i = size - 1; i >= 0; i--) {
                            final TouchSample sample = samples.get(i);
                            if (sample == null || downTime - sample.downTime > 1000 * 60) {
                                samples.remove(i);
                                // Removing an entry below e shifts the found slot down one place.
                                if (e != -1) e--;
                                continue;
                            }

                            final double d = Math.hypot(sample.x - x, sample.y - y);
                            if (d < Integer.MAX_VALUE) {
                                if ((int) d < queuedInterval) queuedInterval = (int) d;
                                if (e == -1 && sample.interval <= interval) e = i;
                            }
                        }
                        final TouchSample sample = new TouchSample(interval, downTime, x, y, queuedInterval);
                        if (e == -1) {
                            samples.add(0, sample);
                        } else {
                            samples.add(e + 1, sample);
                        }
                        // size counts samples before pruning, so publishing starts once more than
                        // ten were present. Index 0 and size/2 give the shortest and middle
                        // interval, and the sorted distances give the shortest and middle
                        // distance; with 12 samples the middle is index 6.
                        if (updateTimings && size > 10) {
                            final int[] dist = new int[samples.size()];
                            for (int i = 0; i < dist.length; i++) {
                                dist[i] = samples.get(i).distance;
                            }
                            Arrays.sort(dist);

                            if (tracking) {
                                timings = new int[]{(int) samples.get(0).interval, (int) samples.get(samples.size() / 2).interval, dist[0], dist[dist.length / 2]};
                                timingsTime = SystemClock.elapsedRealtime();
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            lastDownTime = downTime;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_QUIT:
                    getLooper().quit();
                    break;
                // In a batch, all taps but the last only add samples, and the last one also
                // recomputes timings, so the statistics are rebuilt once per message.
                case HANDLE_MOTION_EVENT:
                    if (msg.obj instanceof MotionEvent) {
                        final MotionEvent ev = (MotionEvent) msg.obj;
                        recordSample(ev, true);
                    } else if (msg.obj instanceof MotionEvent[]) {
                        final MotionEvent[] evs = (MotionEvent[]) msg.obj;
                        for (int i = 0; i < evs.length - 1; i++) {
                            recordSample(evs[i], false);
                        }
                        recordSample(evs[evs.length - 1], true);
                    }
                    break;
            }
        }

        /**
         * distance is fixed when the sample is added and is not updated when the earlier taps it
         * was measured against are removed.
         */
        private static class TouchSample {
            private final long interval;
            private final long downTime;
            private final float x, y;
            private final int distance;

            public TouchSample(long interval, long downTime, float x, float y, int distance) {
                this.interval = interval;
                this.downTime = downTime;
                this.x = x;
                this.y = y;
                this.distance = distance;
            }
        }
    }
}
