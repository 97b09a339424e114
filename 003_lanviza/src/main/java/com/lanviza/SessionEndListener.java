package com.lanviza;

import com.lanviza.helpers.StateListener;

/**
 * Relays session end and upload progress from the helpers to the session.
 */
final class SessionEndListener implements StateListener {

        private SessionManager session;

        SessionEndListener(SessionManager session) {
            this.session = session;
        }

        @Override
        public final void onSessionEnd() {
            SessionManager.notifySessionEnd(this.session);
        }

        @Override
        public final void onUploadProgress(int progress) {
            // Progress is recorded only when a tracker exists. The session is notified on every
            // progress callback either way.
            if (this.session.uploadTracker != null){
                this.session.uploadTracker.record(0L, progress);
            }
            SessionManager.notifyUploadDone(this.session);
        }
    }
