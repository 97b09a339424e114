package com.lanviza.events;

import android.util.Log;

import com.lanviza.network.NetworkUtils;
import com.lanviza.config.Options;
import com.lanviza.http.ResponseCallback;
import com.lanviza.screenshot.ScreenshotSink;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread responsible for storing and loading event queue buffer to disk
 *
 */
final class EventUploader extends Thread {

	private EventQueue queue;
	private boolean stopped = false;
	private boolean flushRequested = false;

	public EventUploader(EventQueue queue) {
		super("lanviza-event-manager");
		this.queue = queue;
	}

	private void uploadPersistedFile(String file) {
		try {
			String data = ScreenshotSink.readFileAsString(new File(file));

			String token = EventQueue.parseToken(file);

			queue.transport.uploadCompressed("20160307-2da0b59c", token, data, new ResponseCallback());
		} catch (Exception t) {
			// something teribble happened when reading events from disk
			// nothing we can do here in case file is corrupted
			queue.uploading = false;
			Log.e("TESTFAIRYSDK", "Exception while reading persistent file " + file, t);
		}
	}

	private void sendBatch(List events) {
		try {
			if (events.size() == 0) {
				return;
			}

			JSONArray batch = EventQueue.toJsonArray(events);

			JSONObject batchObj = new JSONObject();
			batchObj.put("events", batch);
			String payload = batchObj.toString();

			// Without a session the batch is parked on disk under the anonymous token until it is
			// renamed.
			if (queue.session == null) {
				// session not yet started, let's save it for later transmission
				Log.v("TESTFAIRYSDK", "Session has not been started, saving this batch to disk under token " + queue.anonymousToken);
				queue.saveToDisk(queue.anonymousToken, payload);
			} else {
				ResponseCallback callback = new ResponseCallback();
				queue.transport.uploadCompressed("20160307-2da0b59c", queue.session.getName(), payload, callback);
			}
		} catch (Exception t) {
			Log.e("TESTFAIRYSDK", "Failed to send events over the wire", t);
			queue.uploading = false;
		}
	}

	private void saveBatchToDisk() {
		try {
			List batch = null;

			synchronized (queue.lock) {
				// One pass drains at most 50: a flush with 120 events queued moves 50 now, 50 on
				// the next pass, and the last 20 wait for 50 more or another flush.
				if ((flushRequested) || (queue.events.size() >= EventQueue.BATCH_SIZE)) {
					// if flush has been requested, we will flush immediately regardless of the number of events in queue
					Log.d("TESTFAIRYSDK", "There are " + queue.events.size() + " events in memory, sending out a batch of " + EventQueue.BATCH_SIZE);
					flushRequested = false;
					batch = queue.drainEvents(EventQueue.BATCH_SIZE);
				}
			}

			if (batch != null) {
				JSONArray batchObj = EventQueue.toJsonArray(batch);

				JSONObject batchObj2 = new JSONObject();
				batchObj2.put("events", batchObj);
				String payload = batchObj2.toString();

				// ================================================================
				// store payload to disk
				if (queue.session != null) {
					queue.saveToDisk(queue.session.getName(), payload);
				} else {
					queue.saveToDisk(queue.anonymousToken, payload);
				}

			}
		} catch (Exception t) {
			Log.e("TESTFAIRYSDK", "Failed to save events to disk", t);
		}
	}

	private void processQueue() {

		// make sure we dont have any events in memory and disk at the same time
		synchronized (queue.lock) {
			// While files are still waiting, a full memory batch goes to disk behind them, so
			// events reach the server in the order they were queued.
			if ((queue.persistedFiles.size() > 0) && (queue.events.size() >= EventQueue.BATCH_SIZE)) {
				Log.v("TESTFAIRYSDK", "There are some events in memory, but there are still unflushed persistent files");

				try {
					// empty memory queue to disk
					List events = queue.drainEvents(EventQueue.BATCH_SIZE);
					JSONArray batch = EventQueue.toJsonArray(events);

					JSONObject batchObj = new JSONObject();
					batchObj.put("events", batch);
					String payload = batchObj.toString();

					String token = queue.session != null ? queue.session.getName() : queue.anonymousToken;

					queue.saveToDisk(token, payload);
				} catch (JSONException e) {
					// should never happen
					Log.v("TESTFAIRYSDK", "JSON Exception while storing events on disk", e);
				}
			}
		}

		// send persisted files before events in memory
		if (queue.transport != null) {

			String file = null;
			synchronized (queue.lock) {
				if (queue.persistedFiles.size() > 0) {
					Log.d("TESTFAIRYSDK", "There are " + queue.persistedFiles.size() + " files on disk, waiting to be sent");

					file = (String) queue.persistedFiles.get(0);

					// make sure we're not trying to send file with anonymous token
					if (file.contains("anonymous")) {
						Log.d("TESTFAIRYSDK", "Can't send anonymous file to the server, waiting to be renamed");
						return;
					}

					// Removed from the list before the upload starts; the path is handed on to
					// FileCallback.
					queue.persistedFiles.remove(0);
				}
			}

			if (file != null) {
				queue.sendingPersisted = true;
				uploadPersistedFile(file);
				return;
			}
		}

		// There are no persisted files awaiting to be processed, let's check events in memory
		List batch = null;
		synchronized (queue.lock) {
			if ((flushRequested) || (queue.events.size() >= EventQueue.BATCH_SIZE)) {
				// if flush has been requested, we will flush immediately regardless of the number of events in queue
				Log.d("TESTFAIRYSDK", "There are " + queue.events.size() + " events in memory, sending out a batch of " + EventQueue.BATCH_SIZE);
				flushRequested = false;
				batch = queue.drainEvents(EventQueue.BATCH_SIZE);
			}
		}

		if (batch != null) {
			if (queue.sendingPersisted) {
				queue.sendingPersisted = false;
				Log.d("TESTFAIRYSDK", "All persistent events from disk have been sent to server");
			}

			sendBatch(batch);
			return;
		}
	}

	public final void requestFlush() {
		flushRequested = true;

		// just a diagnostics
		int numEvents = 0;
		synchronized (queue.lock) {
			numEvents = queue.events.size();
			Log.d("TESTFAIRYSDK", "Forcing a flush of all " + numEvents + " events that are in memory");
		}
	}

	private static void sleepQuietly(long millis) {
		try {
			// An interrupt only ends the sleep early; the loop keeps running.
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			// do nothing
		}
	}

	@Override
	public final void run() {
		Log.d("TESTFAIRYSDK", "Starting event uploader background thread");

		while (!stopped) {

			if (!queue.uploading) {
				Options state = queue.options;

				// Upload only when not offline and the state is missing, not Wi-Fi only or the device
				// is connected; a Wi-Fi-only state without connectivity sends batches to disk instead.
				if ((!queue.offlineMode) && (state == null || !state.isWifiOnly() || NetworkUtils.isConnected())) {
					processQueue();
				} else {
					// just save to disk
					saveBatchToDisk();
				}
			}

			long delayToUse = queue.delay;
			sleepQuietly(delayToUse);
		}
	}

	private void requestStop() {
		stopped = true;
	}

	/*
	 * Update all persistent , awaiting for tokenization
	 *
	 */
	public final void renamePersistedFiles(String newToken) {
		Log.v("TESTFAIRYSDK", "Update saved file names with new token (" + newToken + ")");
		// Retaining the pattern: lanviza-events.token.counter
		synchronized (queue.lock) {
			for (int i = 0; i < queue.persistedFiles.size(); i++) {
				String oldFileName = (String) queue.persistedFiles.get(i);

				if (oldFileName.contains("anonymous")) {
					File oldFile = new File(oldFileName);
					// Only the last dot-separated part, the counter, is kept:
					// "<dir>/lanviza-events.anonymous-5.000003" with token "s1" becomes
					// "<dir>/lanviza-events.s1.000003".
					String[] stringParts = oldFileName.split("\\.");
					String suffix = stringParts[stringParts.length - 1];
					// Rewriting filenames pattern: " [0]" . [1]" . [2] ", lanviza events, token, and file counter
					String newFileName = oldFile.getParent() + "/lanviza-events" + "." + newToken + "." + suffix;
					Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newFileName);

					oldFile.renameTo(new File(newFileName));

					// update persisted files array
					queue.persistedFiles.remove(i);
					queue.persistedFiles.add(i, newFileName);
				}
			}
		}
	}
}
