package com.lanviza;

import com.lanviza.crash.EventHub;

import java.util.TimerTask;

/**
 * FlushTask - called for each flush task.
 */
final class FlushTask extends TimerTask {
    private LanviZaSdk session;

    FlushTask(LanviZaSdk session) {
        this.session = session;
    }

    /**
     * Runs on the Timer thread; each tick hands the whole session to EventHub.register.
     */
    @Override
    public final void run() {
        EventHub.register(session);
    }
}
