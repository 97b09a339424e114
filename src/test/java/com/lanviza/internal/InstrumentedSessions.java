package com.lanviza.internal;

import com.lanviza.collector.CollectorScheduler;
import com.lanviza.screenshot.ScreenshotTask;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test support for instrumented mode. Bootstrap is a process-wide singleton, and the timer of its
 * session runs on after the test that started it; its tasks ask the singleton whether a session is
 * active, so a later test's session would set them going again.
 */
public final class InstrumentedSessions {

    private InstrumentedSessions() {
    }

    /** Ends the current session: capture and collectors stop, the queue takes no more events, the token goes. */
    public static void end() {
        Bootstrap bootstrap = ReflectionHelpers.getStaticField(Bootstrap.class, "instance");
        if (bootstrap == null) {
            return;
        }
        ScreenshotTask capture = ReflectionHelpers.getField(bootstrap, "captureTask");
        if (capture != null) {
            capture.cancel();
        }
        ReflectionHelpers.<CollectorScheduler>getField(bootstrap, "hooks").stopAll();
        bootstrap.eventQueue.disable(true);
        bootstrap.eventQueue.clearEvents();
        bootstrap.session = null;
    }
}
