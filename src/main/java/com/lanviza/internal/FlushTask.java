/*
 * Timer task that calls flush on the bootstrap's event queue each time it runs.
 */
package com.lanviza.internal;

import java.util.TimerTask;

final class FlushTask extends TimerTask {
    private Bootstrap2 bootstrap;

    FlushTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        bootstrap.eventQueue.flush();
    }
}
