package com.lanviza.collector;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs every registered collector on each timer tick, unless paused or stopped.
 */
public final class CollectorScheduler extends TimerTask {

	private final List<Monitor> monitors = new CopyOnWriteArrayList<Monitor>();
	private volatile boolean paused = false;
	private volatile boolean stopped = false;

	public final void register(Monitor monitor) {
		monitors.add(monitor);
	}

	public final void addHook(Monitor monitor) {
		register(monitor);
	}

	public final void addRecorder(Monitor monitor) {
		register(monitor);
	}

	public final void add(Monitor monitor) {
		register(monitor);
	}

	@Override
	public final void run() {
		if (paused || stopped) {
			return;
		}
		for (Monitor monitor : monitors) {
			monitor.report();
		}
	}

	public final void pause() {
		paused = true;
	}

	public final void stop() {
		pause();
	}

	public final void resume() {
		paused = false;
	}

	public final void flush() {
		for (Monitor monitor : monitors) {
			monitor.flush();
		}
	}

	/**
	 * Final stop at the end of a session: collectors flush, and the task never runs again.
	 */
	public final void stopAll() {
		flush();
		stopped = true;
		cancel();
	}

	public final void shutdown() {
		stopAll();
	}
}
