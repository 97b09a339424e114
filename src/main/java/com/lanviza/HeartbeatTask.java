/*
 * On each timer tick, if the SDK's event queue exists, queues a type-0 event and flushes, doing
 * nothing while the queue is null.
 */
package com.lanviza;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {

        private LanviZaSdk session;

        HeartbeatTask(LanviZaSdk session) {
            this.session = session;
        }

        @Override
        public final void run() {
            if (this.session.eventQueue != null) {
               Event e = new Event(0);
               this.session.eventQueue.addEvent(e);
               this.session.eventQueue.flush();
            }

        }
    }
