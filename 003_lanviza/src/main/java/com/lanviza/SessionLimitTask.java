package com.lanviza;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * Timer task that ends collection once the session runs past its time limit.
 */
final class SessionLimitTask extends TimerTask {

        private SessionManager session;

        private SessionLimitTask(SessionManager session) {
            this.session = session;
        }

        @Override
        public final void run() {
            // Elapsed seconds are rounded down for the log, e.g. 600.7 prints as 600.0.
            SessionManager.log("Session is longer than limit of "+Math.floor(this.session.clock.getElapsedSeconds())+" seconds");

            HashMap res = new HashMap(2);
            res.put("type", 2);
            Event e = new Event(16, res);

            // Order matters. The limit event is queued first so the final upload and flush include
            // it. Uploading stops before the queue is closed.
            this.session.eventQueue.enqueue(e);
            this.session.uploadTask.run();
            this.session.uploadTask.stop();
            this.session.eventQueue.flush();
            this.session.eventQueue.close(true);
        }

        SessionLimitTask(SessionManager session, byte marker) {
            this(session);
        }
    }
