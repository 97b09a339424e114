package com.lanviza.internal;

import com.lanviza.Event;

import java.util.HashMap;
import java.util.TimerTask;

final class SessionLimitTask extends TimerTask {
    private Bootstrap2 bootstrap;

    private SessionLimitTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        bootstrap.log("Session is longer than limit of " + Math.floor(Bootstrap2.config.getMaxSessionLength()) + " seconds");

        HashMap<String, Object> events = new HashMap<String, Object>(2);
        events.put("type", 2);

        Event event = new Event(16, events);
        bootstrap.videoRecorder.addEvent(event);

        bootstrap.sessionEndHandler.run();
        bootstrap.sessionEndHandler.finish();

        bootstrap.videoRecorder.flushEvents();

        // stop video recorder
        bootstrap.videoRecorder.stop(true);
    }

    SessionLimitTask(Bootstrap2 bootstrap, byte marker) {
        this(bootstrap);
    }
}
