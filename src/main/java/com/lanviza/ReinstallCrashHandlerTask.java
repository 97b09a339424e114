package com.lanviza;

import com.lanviza.crash.EventHub;

import java.util.TimerTask;

/**
 * Puts the session's crash handler back in place, as LanviZaSdk's own task of this name does.
 */
final class ReinstallCrashHandlerTask extends TimerTask {
    private LanviZaSdk session;

    ReinstallCrashHandlerTask(LanviZaSdk session) {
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
