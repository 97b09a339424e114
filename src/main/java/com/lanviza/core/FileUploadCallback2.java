package com.lanviza.core;

import android.util.Log;

import java.io.File;

import com.lanviza.http.ResponseCallback;

/**
 * Handles the reply to posting one saved file. Its path was already taken off savedFilePaths
 * before the post.
 */
final class FileUploadCallback2 extends ResponseCallback {

	private String filePath;
	private OfflineEventManager manager;

	FileUploadCallback2(final OfflineEventManager manager, final String filePath) {
		this.manager = manager;
		this.filePath = filePath;
	}

	@Override
	public void onSuccess(String response) {
		super.onSuccess(response);

		Log.v("TESTFAIRYSDK", "Successfully sent " + filePath + " over the wire");

		// When we've successfully sent the file to the server, we can delete it
		File f = new File(filePath);
		// The file is deleted only after success, so a failed post leaves it on disk for the
		// retry.
		f.delete();

		// On successful response from the server, set delay back to 1 second
		// Note: we only send one file at any time, that's why we're setting the
		// time here instead of inside the thread loop.
		manager.delayMs = OfflineEventManager.INITIAL_DELAY_MS;
	}

	@Override
	public void onFailure(Throwable error, String response) {

		Log.v("TESTFAIRYSDK", "Failed to send " + filePath + " over the wire, adding back to queue");

		super.onFailure(error, response);

		// Re-added at the head so this file is retried before any other saved file.
		synchronized (manager.lock) {
			// on error, push it back to queue
			manager.savedFilePaths.add(0, filePath);
		}

		// On error when sending data to the server, increase the delay (max 15s)
		manager.delayMs = Math.min(2 * manager.delayMs, OfflineEventManager.MAX_DELAY_MS);
	}

	@Override
	public void onComplete() {
		super.onComplete();

		// on completion, we set stopped to false.
		manager.stopped = false;
	}


}
