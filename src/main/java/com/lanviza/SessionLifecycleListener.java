/*
 * Relays app and activity lifecycle changes to the SDK, turning some of them into queued events.
 */
package com.lanviza;

import android.app.Activity;

import java.util.HashMap;

final class SessionLifecycleListener implements com.lanviza.lifecycle.LifecycleListener {

    private LanviZaSdk session;

    SessionLifecycleListener(LanviZaSdk session) {
        this.session = session;
    }
    @Override
    public final void onBackground() {
        LanviZaSdk.notifyBackgrounded(this.session);
        // On backgrounding the queue is flushed before the type-4 event is sent.
        this.session.eventQueue.flush();
        this.session.sendEventType(4);
    }

    @Override
    public final void onForeground() {
        LanviZaSdk.notifyForegrounded(this.session);
        // The type-5 event is sent only once an event queue exists.
        if (this.session.eventQueue != null) {
            this.session.sendEventType(5);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        LanviZaSdk.notifyActivityPaused(this.session, activity);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        LanviZaSdk.notifyActivityResumed(this.session, activity);
    }

    @Override
    public final void onActivityNameChanged(String name) {
        // The new activity name goes into a one-entry map under name, queued as a type-18 event.
        HashMap data = new HashMap(2);
        data.put("name", name);

        Event e = new Event(18, data);
        this.session.eventQueue.addEvent(e);
    }
}
