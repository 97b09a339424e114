package com.lanviza;

import com.lanviza.http.ResponseCallback;

/**
 * Handles the session request's reply: success passes the body to the SDK, while failure logs,
 * sends a type-1 event and switches the queue to offline mode.
 */
final class SessionResponseCallback extends ResponseCallback {

        private LanviZaSdk session;

        SessionResponseCallback(LanviZaSdk session) {
            this.session = session;
        }

        @Override
        public final void onSuccess(String res){
            this.session.onSessionResponse(res);
        }

        @Override
        public final void onFailure(Throwable t, String reason) {
            LanviZaSdk.logDebug("Could not connect to server endpoint "+LanviZaSdk.baseUrl +", setting event queue to offline mode");
            this.session.sendEventType(1);
            this.session.eventQueue.enableOfflineMode();
        }
    }
