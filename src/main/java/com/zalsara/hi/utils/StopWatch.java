/*
 * Measures elapsed time with System.nanoTime: start records the beginning, stop the end, and the
 * getters read the live interval while running or the frozen one after stop.
 */
package com.zalsara.hi.utils;

import java.util.concurrent.TimeUnit;

public class StopWatch {
	private static final long NANO_SECONDS_PER_MILLI_SECONDS = 1000000;

	private Long startTimeInNs;
	private Long stopTimeInNs;
	private boolean isRunning;

	/**
	 * Throws if already running; calling it after stop begins a fresh interval.
	 */
	public StopWatch start() {
		if (isRunning) {
			throw new IllegalStateException("Profiler is already running");
		}
		isRunning = true;
		startTimeInNs = System.nanoTime();
		stopTimeInNs = null;
		return this;
	}

	/**
	 * Requires a prior start, and integer division truncates, so 1,999,999 ns reads as 1 ms.
	 */
	public long getElapsedMs() {
		if (isRunning) {
			return (System.nanoTime() - startTimeInNs) / NANO_SECONDS_PER_MILLI_SECONDS;
		}
		return (stopTimeInNs - startTimeInNs) / NANO_SECONDS_PER_MILLI_SECONDS;
	}

	/**
	 * Converts the already truncated milliseconds, so 1999 ms asked for in SECONDS gives 1.
	 */
	public Long getElapsedTime(TimeUnit timeUnit) {
		long elapsedMs = this.getElapsedMs();
		return timeUnit.convert(elapsedMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Not guarded, so a second stop moves the end time.
	 */
	public StopWatch stop() {
		stopTimeInNs = System.nanoTime();
		isRunning = false;
		return this;
	}
}
