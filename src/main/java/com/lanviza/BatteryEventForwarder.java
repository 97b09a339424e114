/*
 * Forwards each battery update as a type-7 event, carrying the battery map, onto the SDK session's
 * event queue.
 */
package com.lanviza;

import java.util.Map;

final class BatteryEventForwarder implements BatteryListener {
        private LanviZaSdk session;

        BatteryEventForwarder(LanviZaSdk session) {
            this.session = session;
        }

        @Override
        public final void onBatteryChanged(Map info) {
            Event e = new Event(7, info);
            this.session.eventQueue.addEvent(e);
        }
    }
