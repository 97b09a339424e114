/*
 * Routes log lines from a reader into Bootstrap2 state: one tag registers ignored view ids,
 * correlation tags set the correlation id once, and every line except view-id lines and a few
 * system tags becomes a type 1 event on the shared queue. On reader failure a LogFileReader is
 * replaced by a LogcatReader, otherwise a type 3 event is queued and flushed.
 */
package com.lanviza.internal;

import com.lanviza.Event;
import com.lanviza.log.LogFileReader;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogcatReader;

import java.util.HashMap;
import java.util.Map;

final class LogEventListener implements LogListener {

	private Bootstrap2 bootstrap;

	LogEventListener(Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}

	@SuppressWarnings("unchecked")
	public final void onLogLine(String level, String tag, String text) {

		try {

			// Register a secure view id

			if (tag.equals("lanviza-secure-viewid")) {
				// Non-numeric text throws NumberFormatException, which the catch below swallows,
				// so the line is silently dropped.
				Integer viewId = Integer.valueOf(text);
				bootstrap.ignoredViewIds.add(viewId);
				return;
			}

			// Extract correlation ID from logs

			if ((tag.equals("lanviza-correlation-id") || tag.equals("lanviza-correlation"))) {

				// Only the first correlation id is kept and sent; there is no return, so the line
				// is also recorded as an event below.
				if (bootstrap.correlationId == null) {
					bootstrap.correlationId = text;
					bootstrap.sendCorrelation();
				} else {
					Bootstrap2.logVerbose("Correlation id already sent, ignoring request");
				}
			}

			if (tag.equals("dalvikvm") || tag.equals("libc") || tag.equals("memmalloc")
				|| tag.equals("NativeCrypto")) {
				// Lines from these tags are not recorded
				return;
			}

			Map data = new HashMap(4);
			data.put("level", level);
			data.put("tag", tag);
			data.put("text", text);

			Event event = new Event(1, data);
			bootstrap.eventQueue.add(event);

		} catch (Exception e) {
			// ignored
		} catch (OutOfMemoryError e) {
			// ignored
		}
	}

	public final void onLogReaderFailed() {
		if (bootstrap.logReader instanceof LogFileReader) {
			Bootstrap2.logVerbose("LogFileReader fail, start LogcatReader");
			bootstrap.logReader = new LogcatReader(this);
			bootstrap.logReader.start();
		} else {
			bootstrap.eventQueue.add(Bootstrap2.buildTypeEvent(3));
			bootstrap.eventQueue.flush();
		}
	}
}
