package com.lanviza;

import android.app.Activity;

import com.lanviza.app.LifecycleCallbacks;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards application lifecycle callbacks to the session
 */
final class SessionLifecycleHandler implements LifecycleCallbacks {
    private SessionController session;

    SessionLifecycleHandler(SessionController session) {
        this.session = session;
    }

    /**
     * The session is marked foreground first, then queued events are flushed before event type 4
     * is sent.
     */
    @Override
    public final void onResume() {
        session.onForeground();
        session.eventQueue.flush();
        session.sendEventType(4);
    }

    @Override
    public final void onPause() {
        session.onBackground();
        // Event type 5 is sent only when an event queue exists; the switch to background happens
        // either way.
        if (session.eventQueue != null) {
            session.sendEventType(5);
        }
    }

    @Override
    public final void onActivityStarted(Activity e) {
        session.handleActivityStarted(e);
    }

    @Override
    public final void onActivityStopped(Activity e) {
        session.handleActivityStopped(e);
    }

    /**
     * Queues an event of type 18 whose data holds the message under "name".
     */
    @Override
    public final void addCheckpoint(String message) {
        Map map = new HashMap(2);
        map.put("name", message);
        Event e = new Event(18, map);
        session.eventQueue.add(e);
    }
}
