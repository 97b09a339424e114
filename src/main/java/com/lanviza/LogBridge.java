/*
 * Routes each line from a log reader. Two special tags mark a view id to hide in screenshots or
 * set the correlation id, and a few system tags are dropped. Every other line becomes a type-1
 * event holding level, tag and text on the controller's event queue. When a file-based reader
 * fails, a logcat reader replaces it; any other reader failure queues a type-3 event and flushes
 * the queue.
 */
package com.lanviza;

import com.lanviza.log.LogFileReader;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogcatReader;
import com.lanviza.screenshot.ScreenshotTask;

import java.util.HashMap;
import java.util.Map;

final class LogBridge implements LogListener {

    private SessionController controller;

    LogBridge(SessionController controller) {
        this.controller = controller;
    }

    @Override
    public void onLogLine(String level, String tag, String text) {
        // Any Exception and OutOfMemoryError are caught so that one bad line ends only this call
        // and does not propagate into the log reader.
        try {
            if ("lanviza-secure-viewid".equals(tag)) {
                // Non-numeric text throws NumberFormatException, which the catch below swallows,
                // so the line is dropped without registering anything.
                Integer viewId = Integer.valueOf(text);
                ScreenshotTask.ignoreViewId(viewId);
                return;
            }

            if ("lanviza-correlation-id".equals(tag)
                    || "lanviza-correlation".equals(tag)) {
                SessionController.setCorrelationId(text);
                return;
            }

            // these tags are not forwarded
            if (tag.equals("dalvikvm") ||
                    tag.equals("libc") ||
                    tag.equals("memmalloc") ||
                    tag.equals("NativeCrypto")) {
                return;
            }

            Map<String, String> params = new HashMap<String, String>(4);
            params.put("level", level);
            params.put("tag", tag);
            params.put("text", text);
            final Event event = new Event(1, params);
            controller.eventQueue.add(event);

        } catch (Exception e) {
            // ignored
        } catch (OutOfMemoryError e) {
        }
    }

    @Override
    public void onLogReaderFailed() {
        // The replacement reader reports to this same bridge, so its own later failure is checked
        // against this test in turn.
        if (controller.logSource instanceof LogFileReader) {
            SessionController.logVerbose("LogFileReader fail, start LogcatReader");
            controller.logSource = new LogcatReader(this);
            controller.logSource.start();
        } else {
            controller.eventQueue.add(SessionController.createTypedEvent(3));
            controller.eventQueue.flush();
        }
    }
}
