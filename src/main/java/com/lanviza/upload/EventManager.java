package com.lanviza.upload;

import android.util.Log;

import com.lanviza.Event;
import com.lanviza.KeyValue;
import com.lanviza.config.Options;
import com.lanviza.http.ResponseCallback;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventManager {

	private static final int UPLOAD_INTERVAL_MS = 10 * 1000;

	/** number of items to flush at once */
	private static final int BATCH_SIZE = 50;

	/** max number of items to keep in memory */
	private static final int MAX_MEMORY_EVENTS = 256;

	/** minimum ms to wait before retry after failure */
	private static final int MIN_RETRY_DELAY_MS = 1000;

	/** max ms to wait before retry after failure */
	private static final int MAX_RETRY_DELAY_MS = 15 * 1000;

	/** event json receiving key */
	private static final String EVENTS_KEY = "events";

	private static final String EVENT_FILE_PREFIX = "lanviza-events";

	/**
	 * Static, so every instance in the process saves pre-session batches under the same token. The
	 * "anonymous" substring is what rename and skip logic match on.
	 */
	private static final String anonymousToken = "anonymous-" + System.currentTimeMillis();

	/** current in-memory batch of events */
	private Vector pendingEvents = new Vector();

	/** lock used to efficiently work with events */
	private final Object lock = new Object();

	private UploadThread uploader = new UploadThread();

	private ApiClient sender;

	private File storageDir;

	private boolean disabled = false;

	/** list of event files on disk */
	private List persistedFiles = new Vector();

	private KeyValue tokenProvider;

	/** true while an upload is in flight */
	private boolean uploading = false;

	/**
	 * running counter of persisted files, will guarantee uniqueness when sending multiple event files from disk
	 */
	private int fileCounter = 0;

	private boolean offlineMode = false;

	private int droppedEvents;

	public EventManager() {
		// The thread runs from construction, possibly before setSender and setStorageDir are
		// called. Without a storage dir, disk-bound batches are only logged.
		uploader.start();
	}

	private int retryDelayMs = MIN_RETRY_DELAY_MS;

	private boolean sendingPersisted = false;

	private Options options;

    /**
     * Options of this upload session
     * @param options
     */
    public final void setSession(Options options) {
        this.options = options;
    }

    public final void setOptions(Options options) {
        setSession(options);
    }

	/**
	 * Force a flush of events, once flushed, <code>uploader</code> would know to start sending events files on disk
	 */
 	public final void flush() {
		if (uploader != null)
			uploader.requestFlush();
	}

	/**
	 * Remove all in-memory events
	 */
	public final void clearEvents() {
		synchronized (lock) {
			pendingEvents.clear();
		}
	}

	public final void enableOfflineMode() {
		Log.v("TESTFAIRYSDK", "Enabling offline-mode for this session");
		// Nothing in this class sets it back, so every later batch goes to disk instead of the
		// network.
		offlineMode = true;
		flush();
	}

	/**
	 * Set token provider afterwards
	 * @param provider
	 */
	public final void setTokenProvider(KeyValue provider) {
		this.tokenProvider = provider;
	}

	/**
	 * Used when a session is started and is assigned a session token, all persisted files get a temp token names, rename everything to this token
	 */
	public final void renamePersistedFiles() {
		if (tokenProvider == null)
			return;

		String token = tokenProvider.getKey();

		Log.v("TESTFAIRYSDK", "Update saved file names with new token (" + token + ")");

		synchronized (lock) {
			for (int i = 0; i < persistedFiles.size(); i++) {
				String filename = (String) persistedFiles.get(i);

				if (!filename.contains("anonymous")) {
					continue;
				}


				File file = new File(filename);
				String[] parts = filename.split("\\.");
				// The last dot-separated part is the six-digit counter, so only the token changes:
				// lanviza-events.anonymous-123.000004 becomes lanviza-events.abc.000004.
				String newFileName = file.getParent() + "/" + EVENT_FILE_PREFIX + "." + token + "." + parts[parts.length - 1]; // e.g. /data/data/.../lanviza-events.<token>.000001
				Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newFileName);
				file.renameTo(new File(newFileName));
				// Replacing the entry in place keeps the file's position in the send order.
				persistedFiles.remove(i);
				persistedFiles.add(i, newFileName);
			}
		}
	}

	public final void setSender(ApiClient sender) {
		this.sender = sender;
	}

	/**
	 * Stops accepting new events.
     */
	public final void disable(boolean updateSession) {

		disabled = true;

	}

	public final void setStorageDir(File f) {
		storageDir = f;
	}

	private boolean isDisabled() {
		return disabled;
	}

	public final void addEvent(Event e) {

		if (isDisabled()) {
			return;
		}

		// Insert new events into memory
		synchronized (lock) {
			// At 256 events new ones are discarded until the thread drains a batch.
			if (pendingEvents.size() >= MAX_MEMORY_EVENTS) {
				// Reached limit of in-memory events, waiting for the background thread to write some to disk
				return; // drop item
			}

			pendingEvents.add(e);
			return;
		}
	}

	public final void add(Event e) {
		addEvent(e);
	}

	/**
	 * Converts a list of events to JSON
	 * @param pending
	 */
	private static JSONArray toJsonArray(List pending) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < pending.size(); i++) {
			Event evt = (Event)pending.get(i);
			arr.put(evt.toJson());
		}
		return arr;
	}

	/**
	 * Requests the specified number of items out of the pending events list
	 * @param items maximum number of events to return
	 */
	private List drainEvents(int items) {
		List pendingCopy = new Vector(items);

		synchronized (lock) {
			// Removes from the front to keep arrival order. Returns an empty list when nothing is
			// pending.
			while (items > 0 && pendingEvents.size() > 0) {
				pendingCopy.add((Event) pendingEvents.remove(0));
				items--;
			}
		}

		return pendingCopy;
	}

	/**
	 * Saves an array of events to disk under the specified token
	 * @param token
	 * @param data
	 */
	private void saveToDisk(String token, String data) {

		if (storageDir == null) {
			Log.v("TESTFAIRYSDK", "Cannot save events to disk, path is not defined");
			return;
		}

		fileCounter++;

		// Counter is zero-padded to six digits, so 7 gives "000007". It starts at 0 for each
		// instance and is bumped even if the write then fails.
		String filename = storageDir.getAbsolutePath() + "/" + EVENT_FILE_PREFIX + "." + token + "." + String.format("%06d", fileCounter);

		Log.v("TESTFAIRYSDK", "Writing " + data.length() + " bytes to disk at " + filename);

		try {

			// Save to non-volatile
			byte[] bytes = data.getBytes("UTF-8");
			FileUtils.writeFile(new File(filename), bytes);
			Log.v("TESTFAIRYSDK", "Saved to disk " + data.getBytes().length + " bytes");

			synchronized (lock) {
				// The name is queued only after writeFile returns. A failed write leaves the batch
				// unqueued and only logged.
				persistedFiles.add(filename);
			}

		} catch (Exception ex) {
			Log.e("TESTFAIRYSDK", "Could not save persistent data for token " + token, ex);
		}
	}

	/**
	 * Extract token from filename
	 */
	private static String parseToken(String filename) {
		// Extract event token from filename
		String eventsToken = null;
		// lastIndexOf skips dots in directory names. The token runs up to the next dot, so a token
		// containing '.' would come back cut short, as in lanviza-events.abc.000007 giving
		// "abc".
		int tokenMarker = filename.lastIndexOf("/" + EVENT_FILE_PREFIX + ".");
			if (tokenMarker >= 0) {
				tokenMarker += ("/" + EVENT_FILE_PREFIX + ".").length();
				int endMarker = filename.indexOf('.', tokenMarker);

				if (endMarker > 0) {
					eventsToken = filename.substring(tokenMarker, endMarker);
					return eventsToken;
				}
			}

		Log.e("TESTFAIRYSDK", "Could not parse token from " + filename);
		return null;
	}

	final class UploadThread extends Thread {

		private boolean stopped = false;

		// Manual flush requested
		private boolean flushRequested = false;

		public UploadThread() {
			super("lanviza-event-manager");
		}

		private void shutdown() {
			stopped = true;
		}

		public final void requestFlush() {
			flushRequested = true;
			synchronized (lock) {
				Log.d("TESTFAIRYSDK", "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
			}
		}

		private static void sleepQuietly(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Sends a file from disk to the server
		 * @param filename
		 */
		private void sendPersistedFile(String filename) {
			try {
				String data = FileUtils.readFile(new File(filename));

				String token = parseToken(filename);

				// Set before the async send so the run loop waits. The callback's onFinish clears
				// it, and the catch clears it when no request went out.
				uploading = true;

				sender.sendEvents("20160501-6688cdf", token, data, new FileUploadCallback(filename));

			} catch (Exception ex) {
				uploading = false;

				Log.e("TESTFAIRYSDK", "Exception while reading persistent file " + filename, ex);
			}
		}

		/**
		 * Sends a vector of events to the server
		 * @param vector
		 */
		private void sendBatch(List vector) {
			String data = null;
			try {
				// An empty batch returns before uploading is set, so the loop is not blocked.
				if (vector.size() == 0)	{
					return; // Nothing to send
				}

				JSONArray arr = toJsonArray(vector);

				JSONObject events = new JSONObject();
				events.put(EVENTS_KEY, arr);
				data = events.toString();

				// No token yet, the session has not been started
				if (tokenProvider == null) {
					// Without a token provider the batch goes to disk and is sent only after
					// renaming to the session token.
					Log.v("TESTFAIRYSDK", "Session has not been started, saving this batch to disk under token " + anonymousToken);
					saveToDisk(anonymousToken, data);
					return;
				}

				// Set before the async send so the run loop waits. The callback's onFinish clears
				// it, and the catch clears it when no request went out.
				uploading = true;

				String token = tokenProvider.getKey();

				sender.sendEvents("20160501-6688cdf", token, data, new BatchUploadCallback(data));

			} catch (Exception ex) {
				Log.e("TESTFAIRYSDK", "Failed to send events over the wire", ex);
				uploading = false;
				// The batch has left memory already, so it waits on disk as a failed send would
				if (data != null && tokenProvider != null) {
					saveToDisk(tokenProvider.getKey(), data);
				}
			}
		}

		/**
		 * While events cannot be sent out over the wire, flush full batches to disk
		 */
		private void flushIfFull() {
			try {
				List pendingCopy = null;

				synchronized (lock) {
					// A flush drains at most one batch of 50. With 20 events and a flush, all 20
					// go. With 120, 50 go now and the rest wait for later passes.
					if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
						Log.d("TESTFAIRYSDK", "There are " + pendingEvents.size() + " events in memory, sending out a batch of " + BATCH_SIZE);

						flushRequested = false;
						pendingCopy = drainEvents(BATCH_SIZE);
					}
				}

				if (pendingCopy != null) {
					// Flush to disk!

					// Get token from upload session provider
					JSONArray arr = toJsonArray(pendingCopy);

					JSONObject events = new JSONObject();
					events.put(EVENTS_KEY, arr);
					String data = events.toString();

					String token = tokenProvider != null ? tokenProvider.getKey() : anonymousToken;

					saveToDisk(token, data);
				}


			} catch (Exception ex) {
				Log.e("TESTFAIRYSDK", "Failed to save events to disk", ex);
			}
		}

		/**
		 * Processes any pending event batches in <code>pendingEvents</code>, send them to the server
		 */
		private void processPending() {
			// Save to disk if pending amount is too large (server probably down?)
			// There are some files on disk, write the pending vector over there too
			synchronized (lock) {
				// Once files are waiting on disk, a full memory batch is appended to disk as well.
				// This keeps sending order oldest-first, because files always go out before newer
				// in-memory events.
				if (persistedFiles.size() > 0 && pendingEvents.size() >= BATCH_SIZE) {

					Log.v("TESTFAIRYSDK", "There are some events in memory, but there are still unflushed persistent files");

					// Pending is large, probably server not reachable, writing current pending vector to disk before sending

					try {
						List pending = drainEvents(BATCH_SIZE);

						JSONArray arr = toJsonArray(pending);

						JSONObject events = new JSONObject();
						events.put(EVENTS_KEY, arr);
						String data = events.toString();

						String token = tokenProvider != null ? tokenProvider.getKey() : anonymousToken;

						saveToDisk(token, data);

					} catch (JSONException e) {
						Log.v("TESTFAIRYSDK", "JSON Exception while storing events on disk", e);
					}
				}
			}

			if (sender != null) {
				String filename = null;

				// Pick the next saved file to send to the server
				synchronized (lock) {
					if (persistedFiles.size() > 0) {
						Log.d("TESTFAIRYSDK", "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
						filename = (String) persistedFiles.get(0);

						// Skip anonymous files for now
						if (filename.contains("anonymous")) {
							// A batch saved after the session started keeps the anonymous name; rename it.
							renamePersistedFiles();
							Log.d("TESTFAIRYSDK", "Can't send anonymous file to the server, waiting to be renamed");
							return;
						}


						// Removing the head hands the file to the upload callback. Success deletes
						// it from disk, and failure puts it back at index 0, so it is retried
						// before any newer file.
						persistedFiles.remove(0); // this would transfer ownership to the upload task, it's up to the callback to handle this now
					}
				}

				// After relinquishing the lock, send the file out over the wire
				if (filename != null) {
					sendingPersisted = true;

					sendPersistedFile(filename);

					// Returning here means a file upload and a batch upload are never started in
					// the same pass. The uploading flag holds the next pass until onFinish.
					return; // allow this batch to finish sending out before pausing the thread
				}
			}

			// No batch is currently sending out, manual request to flush or batch is full?
			List vector = null;

			synchronized (lock) {
				// A flush drains at most one batch of 50. With 20 events and a flush, all 20 go.
				// With 120, 50 go now and the rest wait for later passes.
				if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
					Log.d("TESTFAIRYSDK", "There are " + pendingEvents.size() + " events in memory, sending out a batch of " + BATCH_SIZE);
					flushRequested = false;
					vector = drainEvents(BATCH_SIZE);
				}
			}

			if (vector != null) {

				// Only marks the switch from disk files to memory batches for the log.
				if (sendingPersisted) {
					sendingPersisted = false;
					Log.d("TESTFAIRYSDK", "All persistent events from disk have been sent to server");
				}


				sendBatch(vector);
			}
		}

		///////// Thread::run() //////////

		@Override
		public final void run() {
			Log.d("TESTFAIRYSDK", "Starting event uploader background thread");

			while (!stopped) {

				// Only send if not currently uploading
				if (!uploading) {
					// Upload only when there is no Wi-Fi restriction, or Wi-Fi is connected
					if (!offlineMode
							&& (options == null || !options.isWifiOnly() || NetworkUtils.isWifiConnected())
					) {

						processPending();

					} else {
						// While offline or waiting for Wi-Fi, full batches move to disk so memory
						// stays below MAX_MEMORY_EVENTS.
						flushIfFull();
					}
				}

				// The loop period is the current retry delay, between 1000 and 15000 ms.
				sleepQuietly(retryDelayMs);
			}
		}

		/**
		 * Iterates over all event files in memory, and sets a new token for all of them
		 * @param token New event token to use
		 */
		public final void renamePersistedFilesWithToken(String token) {
			Log.v("TESTFAIRYSDK", "Update saved file names with new token (" + token + ")");

			synchronized (lock) {
				for (int i = 0; i < persistedFiles.size(); i++) {
					String filename = (String) persistedFiles.get(i);

					if (!filename.contains("anonymous")) {
						continue;
					}


					File file = new File(filename);
					String[] parts = filename.split("\\.");
					String newFileName = file.getParent() + "/" + EVENT_FILE_PREFIX + "." + token + "." + parts[parts.length - 1]; // e.g. /data/data/.../lanviza-events.<token>.000001
					Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newFileName);
					file.renameTo(new File(newFileName));
					persistedFiles.remove(i);
					persistedFiles.add(i, newFileName);
				}
			}
		}

		///////////// local classes ////////////

		final class FileUploadCallback extends ResponseCallback {

			private String filePath;

			private EventManager owner;

			private FileUploadCallback(String filePath) {
				this.owner = EventManager.this;
				this.filePath = filePath;
			}

			@Override
			public final void onSuccess(String response) {
				super.onSuccess(response);
				Log.v("TESTFAIRYSDK", "Successfully sent " + filePath + " over the wire");

				File file = new File(filePath);
				file.delete();

				// Any success resets the loop's sleep to the minimum.
				owner.retryDelayMs = MIN_RETRY_DELAY_MS;
			}

			@Override
			public final void onFailure(Throwable error, String response) {

				Log.v("TESTFAIRYSDK", "Failed to send " + filePath + " over the wire, adding back to queue");

				super.onFailure(error, response);

				// Put file back to the unsent queue
				synchronized (lock) {
					persistedFiles.add(0, filePath);
				}

				// Backoff doubles per failure and is capped: 1000, 2000, 4000, 8000, then 15000
				// ms.
				owner.retryDelayMs = Math.min(2 * owner.retryDelayMs, MAX_RETRY_DELAY_MS);
			}

			@Override
			public final void onFinish() {
				super.onFinish();

				owner.uploading = false;
			}
		}

		final class BatchUploadCallback extends ResponseCallback {

			private String payload;
			private EventManager owner;

			public BatchUploadCallback(String payload) {
				this.owner = EventManager.this;
				this.payload = payload;
			}

			@Override
			public final void onSuccess(String response) {
				super.onSuccess(response);
				// Successfully sent to the server
				owner.retryDelayMs = MIN_RETRY_DELAY_MS;
			}

			@Override
			public final void onFinish() {
				super.onFinish();
				owner.uploading = false;
			}

			@Override
			public final void onFailure(Throwable error, String response) {
				super.onFailure(error, response);

				Log.v("TESTFAIRYSDK", "Failed to send some events over the wire, saving to disk");

				// Fall back to the anonymous token when no session token is available
				String token = owner.tokenProvider != null ? owner.tokenProvider.getKey() : anonymousToken;

				// A failed batch is not lost. It becomes a disk file and is retried through the
				// persisted-file path.
				saveToDisk(token, payload);

				owner.retryDelayMs = Math.min(2 * owner.retryDelayMs, MAX_RETRY_DELAY_MS);
			}
		}
	}
}
