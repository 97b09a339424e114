package com.lanviza.events;

import android.util.Log;

import com.lanviza.NameValue;
import com.lanviza.Event;
import com.lanviza.api.ApiClient;
import com.lanviza.config.Options;
import com.lanviza.screenshot.ScreenshotSink;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Event queue is used to temporary store events in the device memory, until
 * they are transmitter to the server. If there is no connection to the server
 * due to any networking or server issue, stored events will be saved on the
 * device for later transmission.
 *
 */
public final class EventQueue {

	/**
	 * Only keep at most this events in memory. If events are added to the queue
	 * faster than the background uploader can upload them, we will drop these
	 * new events.
	 */
	private final static int MAX_QUEUED_EVENTS = 256;
	private final static int MAX_PERSISTED_SIZE = 10000;

	Vector events;
	File directory;
	NameValue session;
	Options options;
	int fileCounter;
	private EventUploader uploader;
	final Object lock = new Object();
	List persistedFiles;
	ApiClient transport;
	final static int BATCH_SIZE = 50;
	boolean uploading; // true if we are currently transmitting a batch of events to the server
	private boolean disabled; // true if events are disabled
	private final static String EVENTS_KEY = "events";
	private static final String FILE_PREFIX = "lanviza-events";
	/**
	 * Fixed once per process. Files saved under it are held back by the uploader until they are
	 * renamed to a session token.
	 */
	final static String anonymousToken = "anonymous-" + System.currentTimeMillis();

	private static final int INITIAL_DELAY = 1000;
	private static final int MAX_DELAY = 15000;

	int delay = INITIAL_DELAY;

	boolean sendingPersisted = false;

	boolean offlineMode = false;

	private int retryCount;

	public EventQueue() {
		events = new Vector();
		uploading = false;
		fileCounter = 0;
		disabled = false;
		persistedFiles = new Vector();
		// from now on, the background event manager will poll internal queue and
		// send events to the server
		uploader = new EventUploader(this);
		uploader.start();
	}

	public final void flushEvents() {
		if (uploader != null) {
			uploader.requestFlush();
		}
	}

	public final void clearEvents() {
		synchronized (lock) {
			events.clear();
		}
	}

	public final void enableOfflineMode() {
		Log.v("TESTFAIRYSDK", "Enabling offline-mode for this session");
		// The uploader loop checks this flag on every pass and from then on only writes batches to
		// disk.
		offlineMode = true;
		// try to flush all events from memory to disk now
		flushEvents();
	}

	public final void setSession(NameValue newSession) {
		session = newSession;
	}

	public final void setSessionState(Options options) {
		this.options = options;
	}

	public final void flushForSession() {
		// rename any existing persisted files on disk with new session id
		if (session != null)
			uploader.renamePersistedFiles(session.getName());
	}

	public final void setTransport(ApiClient myTransport) {
		transport = myTransport;
	}

	public final void setDisabled(boolean newDisabled) {
		disabled = newDisabled;
	}

	public final void setDirectory(File dir) {
		directory = dir;
	}

	private boolean isDisabled() {
		return disabled;
	}

	public final void addEvent(Event event) {
		// drop events if disabled
		if (isDisabled()) {
			return;
		}

		// drop events if too many are queued already
		synchronized (lock) {
			// When the queue is full, the newest event is the one dropped, not the oldest.
			if (events.size() < MAX_QUEUED_EVENTS) {
				events.add(event);
			}
		}
	}

	static JSONArray toJsonArray(List eventList) {
		JSONArray result = new JSONArray();

		Iterator iter = eventList.iterator();
		while (iter.hasNext()) {
			Event event = (Event) iter.next();
			result.put(event.toJson());
		}

		return result;
	}

	// removes up to numEvents events from the events queue and returns them
	List drainEvents(int numEvents) {

		List list = new Vector(numEvents);

		synchronized(lock) {
			// Takes from the head, so events keep their arrival order; an empty queue or numEvents
			// of 0 gives an empty list.
			while (numEvents > 0 && events.size() > 0) {
				list.add(events.remove(0));
				numEvents--;
			}
		}

		return list;
	}

	void saveToDisk(String token, String payload) {
		if (directory == null) {
			Log.v("TESTFAIRYSDK", "Cannot save events to disk, path is not defined");
			return;
		}
		// The counter is raised before use, so the first file ends in 000001; token "s1" and
		// counter 7 give "<dir>/lanviza-events.s1.000007". parseToken depends on this layout, so
		// a token must hold no dot.
		this.fileCounter += 1;
		String fileName = directory.getAbsolutePath() + "/" + FILE_PREFIX + "." + token + "."
				+ String.format("%06d", this.fileCounter);

		Log.v("TESTFAIRYSDK", "Writing " + payload.length() + " bytes to disk at " + fileName);

		try {
			byte[] data = payload.getBytes("UTF-8");

			ScreenshotSink.writeBytes(new File(fileName), data);
			Log.v("TESTFAIRYSDK", "Saved to disk " + payload.getBytes().length + " bytes");

			// A file is listed only after its bytes were written; if writing fails, the drained
			// events are not put back and are lost.
			synchronized (lock) {
				persistedFiles.add(fileName);
			}
		} catch (Exception e) {
			Log.e("TESTFAIRYSDK", "Could not save persistent data for token " + token, e);
		}
	}

	/**
	 * Returns the text between the last "/lanviza-events." and the next dot, or null when either
	 * is missing: "/d/lanviza-events.s1.000007" gives "s1".
	 */
	static String parseToken(String file) {
		String leftTerm = "/lanviza-events.";
		int leftPos = file.lastIndexOf(leftTerm);
		if (leftPos >= 0) {
			leftPos += leftTerm.length();
			int rightPos = file.indexOf('.', leftPos);
			if (rightPos > 0) {
				return file.substring(leftPos, rightPos);
			}
		}

		Log.e("TESTFAIRYSDK", "Could not parse token from " + file);
		return null;
	}

}
