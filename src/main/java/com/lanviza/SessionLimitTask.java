/*
 * Ends collection once the session passes its maximum length. It logs the limit, queues an event
 * of type 16 with type 2, and runs the collector scheduler one last time before stopping it. It
 * then flushes the queue before disable(true), so that final data leaves first.
 */
package com.lanviza;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * runs to limit session in case we are taking longer than we should
 */
final class SessionLimitTask extends TimerTask {
    private LanviZaSdk session;

    SessionLimitTask(LanviZaSdk session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Math.floor yields a double, so a limit of 300 prints as 300.0.
        LanviZaSdk.logDebug("Session is longer than limit of " +
                Math.floor(session.getOptions().getMaxSessionLength()) + " seconds");
        Map data = new HashMap(2);
        data.put("type", 2);
        Event sessionLimitEvent = new Event(16, data);
        session.eventQueue.add(sessionLimitEvent);
        session.getCollectorScheduler().run();
        session.getCollectorScheduler().stop();
        session.eventQueue.flush();
        session.eventQueue.disable(true);
    }
}
