/*
 * Timer task that runs onTick at most once per period of elapsed real time, counting the gap from
 * the end of the previous tick.
 */
package com.priravik.driver.util;

import android.os.SystemClock;

import java.util.TimerTask;

public abstract class ThrottledTask extends TimerTask {

	private long lastRun = Long.MIN_VALUE;
	private final long period;

	public abstract void onTick();

	public ThrottledTask(long period) {
		this(period, true);
	}

	public ThrottledTask(long period, boolean fixate1000Offset) {
		// With the offset, 5000 becomes 4000; any result below 999 is raised to 999, so 1500 gives
		// 999.
		this.period = Math.max(999, fixate1000Offset ? period-1000 : period);
	}

	/**
	 * Moves the last run back one period, so the next run() is not throttled.
	 */
	public void shiftLastRun() {
		if (lastRun != Long.MIN_VALUE) {
			lastRun -= period;
		}
	}

	@Override
	public final void run() {

		long now = SystemClock.elapsedRealtime();

		// The Long.MIN_VALUE start fails this test, so the first run always ticks.
		if (now >= lastRun && now < lastRun + period) {
			return;
		}

		synchronized (this) {
			if (now >= lastRun && now < lastRun + period) {
				return;
			}
			lastRun = now;
		}

		onTick();

		synchronized (this) {
			now = SystemClock.elapsedRealtime();
			if (lastRun < now) {
				lastRun = now;
			}
		}

	}

}
