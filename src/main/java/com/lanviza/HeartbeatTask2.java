/*
 * On each timer tick, adds an event of type 0 to the session's queue and flushes it; it does
 * nothing while the queue is null.
 */
package com.lanviza;

import java.util.TimerTask;

final class HeartbeatTask2 extends TimerTask {
    private LanviZaSdk session;

    HeartbeatTask2(LanviZaSdk session) {
        this.session = session;
    }

    @Override
    public final void run() {
        if (session.eventQueue != null) {
            Event e = new Event(0);
            session.eventQueue.add(e);
            session.eventQueue.flush();
        }
    }
}
