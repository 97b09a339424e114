package com.lanviza.core;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

/**
 * Handles the reply to a live batch post. The payload is kept so it can be written to disk if the
 * post fails.
 */
final class EventBatchCallback extends ResponseCallback {

	private String payload;
	private OfflineEventManager manager;

	public EventBatchCallback(final OfflineEventManager manager, final String payload) {
		this.manager = manager;
		this.payload = payload;
	}

	@Override
	public void onSuccess(String response) {
		super.onSuccess(response);

		// On successful response from the server, set delay back to 1 second
		// Note: we only send one file at any time, that's why we're setting the
		// time here instead of inside the thread loop.
		manager.delayMs = OfflineEventManager.INITIAL_DELAY_MS;
	}

	@Override
	public void onComplete() {
		super.onComplete();

		// on completion, we set stopped to false.
		manager.stopped = false;
	}

	@Override
	public void onFailure(Throwable error, String responseBody) {
		super.onFailure(error, responseBody);

		Log.v("TESTFAIRYSDK", "Failed to send some events over the wire, saving to disk");

		final String token = manager.session != null ? manager.session.getSessionToken() : OfflineEventManager.ANONYMOUS_TOKEN;
		// The failed batch joins the disk backlog and is resent as a file before newer events. The
		// delay goes 1000, 2000, 4000, 8000, then stays at 15000.
		manager.saveEventsToDisk(token, payload);

		// On error when sending data to the server, increase the delay (max 15s)
		manager.delayMs = Math.min(2 * manager.delayMs, OfflineEventManager.MAX_DELAY_MS);
	}


}
