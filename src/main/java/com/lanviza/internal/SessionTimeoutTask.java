package com.lanviza.internal;

import com.lanviza.Event;

import java.util.HashMap;
import java.util.TimerTask;

/**
 * Executes after time specified in session options to gracefully
 * upload all event content, since we're nearing the finish
 */
final class SessionTimeoutTask extends TimerTask {
    private Bootstrap2 bootstrap;

    SessionTimeoutTask(final Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}
	
    @Override
    public final void run() {
        // stop collecting stuff, we want to send what we have to the server as is
        bootstrap.logInfo("Session is longer than limit of " + Math.floor(Bootstrap2.options.getMaxSessionDuration()) + " seconds");
        // The session-end event is queued before stop, send and flush, so it goes out with the
        // final upload.
        HashMap<String,Object> m = new HashMap<String,Object>(2);
        m.put("type",2); // 2 = ended by timer
        Event e = new Event(16, m); // session end
        bootstrap.eventQueue.add(e);
        // The timeout callback runs before stop(), and remaining events are sent and flushed last.
        bootstrap.hookScheduler.run();
        bootstrap.hookScheduler.stopAll();
        bootstrap.eventQueue.flush();
        bootstrap.eventQueue.disable(true);
    }
}
