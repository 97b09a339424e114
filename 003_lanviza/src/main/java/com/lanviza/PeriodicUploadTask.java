package com.lanviza;

import com.lanviza.upload.SessionUploader;

import java.util.TimerTask;

/**
 * Timer task that runs one session upload on each tick.
 */
final class PeriodicUploadTask extends TimerTask {
        private SessionManager session;

        private PeriodicUploadTask(SessionManager session) {
            this.session = session;
        }

        @Override
        public final void run() {
            SessionUploader.upload(this.session);
        }

        /**
         * The byte parameter only makes this constructor package-visible next to the private one;
         * its value is not read.
         */
        PeriodicUploadTask(SessionManager session, byte marker) {
            this(session);
        }
    }
