/*
 * Timer task that adds an event of type 0 to the bootstrap's queue and flushes it on each run,
 * doing nothing while the queue is still null.
 */
package com.lanviza.internal;

import com.lanviza.Event;

import java.util.TimerTask;

/**
 * Heartbeat task
 */
final class HeartbeatTask extends TimerTask {
    private Bootstrap2 bootstrap;

    HeartbeatTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {

        if (bootstrap.eventQueue == null) {
            return;
        }

        Event heartbeat = new Event(0);
        bootstrap.eventQueue.addEvent(heartbeat);
        bootstrap.eventQueue.flush();
    }
}
