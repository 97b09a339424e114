/*
 * Timer task that on every tick runs the bootstrap's periodic work and then its finishing step,
 * always in that order.
 */
package com.lanviza.internal;

import java.util.TimerTask;

/**
 * Periodic task for carrying out periodic activities
 */
final class PeriodicTask extends TimerTask {
    private Bootstrap2 bootstrap;

    PeriodicTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        bootstrap.runPeriodicWork();
        bootstrap.finishPeriodicWork();
    }
}
