package com.lanviza.collector;

import com.lanviza.upload.EventManager;

/**
 * A periodic collector: CollectorScheduler calls report() on each tick, and the collector queues
 * an event with what it sampled.
 */
public abstract class Monitor {

	private final EventManager eventManager;

	protected Monitor(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	protected final EventManager getEventManager() {
		return eventManager;
	}

	public abstract void report();

	/**
	 * Queues what the collector still holds; called when the session ends.
	 */
	public void flush() {
	}
}
