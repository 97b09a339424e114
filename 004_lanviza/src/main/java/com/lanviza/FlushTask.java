package com.lanviza;

import com.lanviza.crash.ApiClient;

import java.util.TimerTask;

/**
 * FlushTask - called for each flush task.
 */
final class FlushTask extends TimerTask {
    private SessionController session;

    FlushTask(SessionController session) {
        this.session = session;
    }

    /**
     * Runs on the Timer thread; each tick hands the whole session to ApiClient.flush.
     */
    @Override
    public final void run() {
        ApiClient.flush(session);
    }
}
