/*
 * Handles the response to the session connection request. A successful body goes to the controller
 * to be parsed. On failure it logs the endpoint, sends event type 1 and switches the event queue
 * into offline mode.
 */
package com.lanviza;

import com.lanviza.http.ResponseCallback;

final class ConnectionCallback extends ResponseCallback {

    private LanviZaSdk controller;

    ConnectionCallback(LanviZaSdk controller) {
        this.controller = controller;
    }

    @Override
    public void onSuccess(final String res) {
        controller.onSessionResponse(res);
    }

    @Override
    public void onFailure(Throwable tr, String errMessage) {
        LanviZaSdk.logDebug("Could not connect to server endpoint "
                + LanviZaSdk.baseUrl
                + ", setting event queue to offline mode");

        controller.sendEventType(1);
        controller.eventQueue.enableOfflineMode();
    }
}
