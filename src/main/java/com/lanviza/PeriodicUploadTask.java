/*
 * Each timer tick passes the SDK session to EventHub.register; how often that happens depends on
 * the Timer scheduling this task.
 */
package com.lanviza;

import com.lanviza.crash.EventHub;

import java.util.TimerTask;

final class PeriodicUploadTask extends TimerTask {
        private LanviZaSdk session;

        PeriodicUploadTask(LanviZaSdk session) {
            this.session = session;
        }

        @Override
        public final void run() {
            EventHub.register(this.session);
        }
    }
