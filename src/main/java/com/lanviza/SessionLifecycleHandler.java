package com.lanviza;

import android.app.Activity;

import com.lanviza.lifecycle.LifecycleListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards application lifecycle callbacks to the session
 */
final class SessionLifecycleHandler implements LifecycleListener {
    private SessionController session;

    SessionLifecycleHandler(SessionController session) {
        this.session = session;
    }

    /**
     * The session is marked background first, then queued events are flushed before event type 4
     * is sent.
     */
    @Override
    public final void onBackground() {
        session.onAppBackgrounded();
        session.eventQueue.flush();
        session.sendTypedEvent(4);
    }

    @Override
    public final void onForeground() {
        session.onAppForegrounded();
        // Event type 5 is sent only when an event queue exists; the switch to foreground happens
        // either way.
        if (session.eventQueue != null) {
            session.sendTypedEvent(5);
        }
    }

    @Override
    public final void onActivityPaused(Activity e) {
        session.unregisterBatteryReceiver(e);
    }

    @Override
    public final void onActivityResumed(Activity e) {
        session.registerBatteryReceiver(e);
    }

    /**
     * Queues an event of type 18 whose data holds the message under "name".
     */
    @Override
    public final void onActivityNameChanged(String message) {
        Map map = new HashMap(2);
        map.put("name", message);
        Event e = new Event(18, map);
        session.eventQueue.add(e);
    }
}
