package com.lanviza;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * runs to limit session in case we are taking longer than we should
 */
final class SessionLimitTask extends TimerTask {
    private SessionController session;

    SessionLimitTask(SessionController session) {
        this.session = session;
    }

    /**
     * The limit event is queued first so the final flush carries it; the recorder runs once more
     * before stopping, and the queue is marked finished only after the flush.
     */
    @Override
    public final void run() {
        SessionController.logDebug("Session is longer than limit of " +
                Math.floor(session.features.getSessionLimitSeconds()) + " seconds");
        Map data = new HashMap(2);
        data.put("type", 2);
        Event sessionLimitEvent = new Event(16, data);
        session.eventQueue.add(sessionLimitEvent);
        session.recorderTask.run();
        session.recorderTask.stop();
        session.eventQueue.flush();
        session.eventQueue.setFinished(true);
    }
}
