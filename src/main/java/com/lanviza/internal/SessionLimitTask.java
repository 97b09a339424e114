/*
 * Timer task for a session that reaches its length limit: it logs the limit, queues an event of
 * type 16 with a type of 2, runs the hook scheduler once and then stops it, and finally flushes
 * the queue and disables it.
 */
package com.lanviza.internal;

import com.lanviza.Event;

import java.util.HashMap;
import java.util.TimerTask;

final class SessionLimitTask extends TimerTask {
    private Bootstrap2 bootstrap;

    SessionLimitTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        bootstrap.log("Session is longer than limit of " + Math.floor(Bootstrap2.options.getMaxSessionLength()) + " seconds");

        HashMap<String, Object> events = new HashMap<String, Object>(2);
        events.put("type", 2);

        Event event = new Event(16, events);
        bootstrap.eventQueue.addEvent(event);

        bootstrap.hookScheduler.run();
        bootstrap.hookScheduler.stopAll();

        bootstrap.eventQueue.flush();

        // stop video recorder
        bootstrap.eventQueue.disable(true);
    }
}
