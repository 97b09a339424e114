package com.lanviza;

import android.app.Activity;

import java.util.HashMap;

/**
 * Forwards app lifecycle transitions to the session and records activity name changes as events.
 */
final class SessionLifecycleListener implements com.lanviza.lifecycle.LifecycleListener {

    private SessionManager session;

    SessionLifecycleListener(SessionManager session) {
        this.session = session;
    }
    @Override
    public final void onBackground() {
        // Pending events are flushed before the queue state changes, so events gathered while in
        // the foreground go out with the old state.
        SessionManager.notifyBackgrounded(this.session);
        this.session.eventQueue.flush();
        SessionManager.setQueueState(this.session, 4);
    }

    @Override
    public final void onForeground() {
        SessionManager.notifyForegrounded(this.session);
        // The state change is skipped when no event queue exists yet.
        if (this.session.eventQueue != null) {
            SessionManager.setQueueState(this.session, 5);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        SessionManager.notifyActivityPaused(this.session, activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        SessionManager.notifyActivityResumed(this.session, activity);
    }

    @Override
    public final void onActivityNameChanged(String name) {
        // Each name change becomes one event carrying a single "name" entry.
        HashMap data = new HashMap(2);
        data.put("name", name);

        Event e = new Event(18, data);
        this.session.eventQueue.enqueue(e);
    }
}
