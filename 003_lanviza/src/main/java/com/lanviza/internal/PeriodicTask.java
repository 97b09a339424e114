package com.lanviza.internal;

import java.util.TimerTask;

/**
 * Periodic task for carrying out periodic activities
 */
final class PeriodicTask extends TimerTask {
    private Bootstrap bootstrap;

    private PeriodicTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        bootstrap.runPeriodicWork();
        bootstrap.finishPeriodicWork();
    }

    PeriodicTask(Bootstrap bootstrap, byte marker) {
        this(bootstrap);
    }
}
