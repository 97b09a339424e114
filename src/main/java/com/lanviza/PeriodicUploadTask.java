package com.lanviza;

import com.lanviza.crash.EventHub;

import java.util.TimerTask;

/**
 * Timer task that runs one session upload on each tick.
 */
final class PeriodicUploadTask extends TimerTask {
        private LanviZaSdk session;

        private PeriodicUploadTask(LanviZaSdk session) {
            this.session = session;
        }

        @Override
        public final void run() {
            EventHub.register(this.session);
        }

        /**
         * The byte parameter only makes this constructor package-visible next to the private one;
         * its value is not read.
         */
        PeriodicUploadTask(LanviZaSdk session, byte marker) {
            this(session);
        }
    }
