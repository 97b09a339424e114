package com.lanviza.core;

import android.util.Log;

import java.io.File;
import java.util.List;

import com.lanviza.Event;
import com.lanviza.util.FileUtils;
import com.lanviza.config.Options;
import com.lanviza.network.NetworkUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event uploader owns a thread that runs on the background and is responsible
 * to drain events from the event queue and store them on disk or send them over the wire.
 *
 * Before processing any events in the queue, it make sure that no package files are waiting to be sent,
 * in which case it sends them to the server in FIFO order.
 */

final class EventUploader extends Thread {

	private OfflineEventManager manager;
	private boolean stopRequested = false;
	private boolean flushRequested = false;

	public EventUploader(OfflineEventManager manager) {
		super("lanviza-event-manager");
		this.manager = manager;
	}

	/**
	 * Posts one saved file under the token taken from its own path, so files renamed from the
	 * anonymous token go out under the real session token.
	 */
	private void sendPersistentFile(final String path) {
		try {
			final String content = FileUtils.readFile(new File(path));
			final String sessionToken = OfflineEventManager.getTokenFromPath(path);

			// only one file can be sent at any given time
			// stopped is reset by the callback once the request completes
			manager.stopped = true;
			manager.httpClient.postEvents("20160301-1ce8ffa9", sessionToken, content, new FileUploadCallback2(manager, path));
		} catch (Exception e) {
			// No callback will run when reading or posting throws, so the loop has to be unblocked
			// here.
			manager.stopped = false;
			Log.e("TESTFAIRYSDK", "Exception while reading persistent file " + path, e);
		}
	}

	/**
	 * Sends the given list of events through the wire
	 */
	private void sendEvents(List<Event> batch) {
		String contents = null;
		try {
			if (batch.size() == 0) {
				return;
			}

			final JSONArray eventsArray = OfflineEventManager.toJsonArray(batch);
			final JSONObject evt = new JSONObject();
			evt.put("events", eventsArray);

			contents = evt.toString();

			// Without a session there is no session token to post under. The batch waits on disk as
			// an anonymous file until renameFiles gives it a real token.
			if (manager.session == null) {
				Log.v("TESTFAIRYSDK", "Session has not been started, saving this batch to disk under token " + OfflineEventManager.ANONYMOUS_TOKEN);
				manager.saveEventsToDisk(OfflineEventManager.ANONYMOUS_TOKEN, contents);
			} else {
				// only one file can be sent at any given time
				// stopped is reset by the callback once the request completes
				manager.stopped = true;
				final EventBatchCallback callback = new EventBatchCallback(manager, contents);
				manager.httpClient.postEvents("20160301-1ce8ffa9", manager.session.getSessionToken(), contents, callback);
			}
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Failed to send events over the wire", e);
			manager.stopped = false;
			// The batch has left memory already, so it waits on disk as a failed post would
			if (contents != null) {
				manager.saveEventsToDisk(manager.session != null ? manager.session.getSessionToken() : OfflineEventManager.ANONYMOUS_TOKEN, contents);
			}
		}
	}

	/**
	 * Offline path: drains a batch once 50 events are queued or a flush was asked for, and writes
	 * it to disk instead of posting it.
	 */
	private void saveEventsToDisk() {
		try {
			List<Event> batch = null;
			synchronized (manager.lock) {
				if (flushRequested || manager.queuedEvents.size() >= OfflineEventManager.MAX_BATCH_SIZE) {
					Log.d("TESTFAIRYSDK", "There are " + manager.queuedEvents.size() +
							" events in memory, sending out a batch of " + OfflineEventManager.MAX_BATCH_SIZE);

					// Cleared on the first drain, so one flush yields a single batch. Anything
					// left waits for the 50 threshold or another flush.
					flushRequested = false;
					batch = manager.drainEvents(OfflineEventManager.MAX_BATCH_SIZE);
				}
			}

			if (batch != null) {
				JSONArray ev = OfflineEventManager.toJsonArray(batch);
				JSONObject evt = new JSONObject();
				evt.put("events", ev);

				final String contents = evt.toString();
				final String token = manager.session != null ? manager.session.getSessionToken() : OfflineEventManager.ANONYMOUS_TOKEN;
				manager.saveEventsToDisk(token, contents);
			}

		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Failed to save events to disk", e);
		}
	}

	/**
	 * One pass: saved files always go before in-memory events, and at most one request is started
	 * per pass.
	 */
	private void processQueue() {

		synchronized (manager.lock) {
			// if there's files stored on disk, send them out first
			if (manager.savedFilePaths.size() > 0) {
				// While files are still pending, a full batch is written to disk behind them
				// rather than sent, which keeps events in FIFO order.
				if (manager.queuedEvents.size() >= OfflineEventManager.MAX_BATCH_SIZE) {
					Log.v("TESTFAIRYSDK", "There are some events in memory, but there are still unflushed persistent files");
					try {
						List<Event> batch = manager.drainEvents(OfflineEventManager.MAX_BATCH_SIZE);
						JSONArray events = OfflineEventManager.toJsonArray(batch);
						JSONObject evt = new JSONObject();
						evt.put("events", events);

						final String contents = evt.toString();
						final String token = manager.session != null ? manager.session.getSessionToken() : OfflineEventManager.ANONYMOUS_TOKEN;
						manager.saveEventsToDisk(token, contents);
					} catch (JSONException e) {
						Log.v("TESTFAIRYSDK", "JSON Exception while storing events on disk", e);
					}
				}
			}
		}

		if (manager.httpClient != null) {
			String toSend = null;

			synchronized (manager.lock) {
				// we can only send non-anonymous files
				if (manager.savedFilePaths.size() > 0) {
					Log.d("TESTFAIRYSDK", "There are " + manager.savedFilePaths.size() + " files on disk, waiting to be sent");

					toSend = manager.savedFilePaths.get(0);
					// An anonymous file at the head blocks everything, in-memory events too, until
					// renameFiles rewrites its path.
					if (toSend.contains("anonymous")) {
						Log.d("TESTFAIRYSDK", "Can't send anonymous file to the server, waiting to be renamed");
						return;
					}

					// Removed before posting. FileUploadCallback2 puts it back at the head on
					// failure.
					manager.savedFilePaths.remove(0);
				}
			}

			if (toSend != null) {
				manager.uploading = true;
				sendPersistentFile(toSend);
				return;
			}
		}

		List<Event> batch = null;
		synchronized (manager.lock) {
			if (flushRequested || manager.queuedEvents.size() >= OfflineEventManager.MAX_BATCH_SIZE) {
				Log.d("TESTFAIRYSDK", "There are " + manager.queuedEvents.size() +
						" events in memory, sending out a batch of " + OfflineEventManager.MAX_BATCH_SIZE);

				flushRequested = false;
				batch = manager.drainEvents(OfflineEventManager.MAX_BATCH_SIZE);
			}
		}

		if (batch != null) {
			// Reaching here means no files were left to send, so the disk backlog has been
			// drained.
			if (manager.uploading) {
				manager.uploading = false;
				Log.d("TESTFAIRYSDK", "All persistent events from disk have been sent to server");
			}

			sendEvents(batch);
		}
	}

	/**
	 * Flush out all queued events, whether they're batched or not
	 */
	public void forceFlush() {
		flushRequested = true;
		synchronized (manager.lock) {
			Log.d("TESTFAIRYSDK", "Forcing a flush of all " + manager.queuedEvents.size() + " events that are in memory");
		}
	}

	private static void sleepFor(long delayMillis) {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		Log.d("TESTFAIRYSDK", "Starting event uploader background thread");
		while (!stopRequested) {

			// while a request is in flight, nothing is processed until it completes
			if (!manager.stopped) {
				Options options = manager.options;
				// Events go to disk when offline mode is forced, or when the session is Wi-Fi only
				// and no network is reachable.
				if (manager.offlineEnabled || (options != null && options.isWifiOnly() && !NetworkUtils.isNetworkAvailable())) {
					saveEventsToDisk();
				} else {
					processQueue();
				}
			}
			// Runs every pass, also while a request is in flight. The callbacks move delayMs
			// between 1000 and 15000.
			sleepFor(manager.delayMs);
		}
	}

	private void requestStop() {
		stopRequested = true;
	}

	public void renameFiles(final String token) {
		Log.v("TESTFAIRYSDK", "Update saved file names with new token (" + token + ")");
		synchronized (manager.lock) {
			// we might have files stored on disk that were saved under the anonymous token
			for (int i = 0; i < manager.savedFilePaths.size(); ++i) {
				final String path = manager.savedFilePaths.get(i);
				if (path.contains("anonymous")) {
					final File oldFile = new File(path);

					// The last dot-separated part is kept as the extension, e.g. dir/a.anonymous.7
					// with token abc becomes dir/lanviza-events.abc.7.
					final String[] ary = path.split("\\.");
					final String extension = ary[ary.length - 1];
					final String newPath = oldFile.getParent() + "/lanviza-events" + "." + token + "." + extension;

					Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newPath);

					oldFile.renameTo(new File(newPath));

					// Replaced at the same index so the send order of files is kept.
					manager.savedFilePaths.remove(i);
					manager.savedFilePaths.add(i, newPath);
				}
			}
		}
	}


}
