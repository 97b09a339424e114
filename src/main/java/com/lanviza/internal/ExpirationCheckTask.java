/*
 * Timer task that, once an expiration is set on the bootstrap, runs the bootstrap's expiration
 * checks against the current activity. Ticks with no current activity do nothing.
 */
package com.lanviza.internal;

import android.app.Activity;

import java.util.TimerTask;

final class ExpirationCheckTask extends TimerTask {
    private Bootstrap2 bootstrap;

    private ExpirationCheckTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        if (bootstrap.expiration != null) {
            Activity activity = bootstrap.getCurrentActivity();
            if (activity != null) {
                bootstrap.callExpirationChecks(activity);
            }
        }
    }

    /**
     * The byte argument is not used, and this constructor only delegates to the private one.
     */
    ExpirationCheckTask(Bootstrap2 bootstrap, byte marker) {
        this(bootstrap);
    }
}
