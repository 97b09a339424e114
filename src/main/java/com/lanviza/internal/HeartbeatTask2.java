/*
 * Timer task that queues a type-0 event and flushes the queue at once; it does nothing while the
 * event queue is still null.
 */
package com.lanviza.internal;

import com.lanviza.Event;

import java.util.TimerTask;

/**
 * Sends heartbeat to server
 */
final class HeartbeatTask2 extends TimerTask {
    private Bootstrap2 bootstrap;

	private HeartbeatTask2(final Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}

    @Override
    public final void run() {
		if (null == bootstrap.eventQueue) return;
		Event heartbeat = new Event(0);
		bootstrap.eventQueue.add(heartbeat);
		bootstrap.eventQueue.flush(); // send immediately
	}
}
