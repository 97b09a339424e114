package com.lanviza.internal;

import android.app.Activity;

import java.util.TimerTask;

final class ExpirationCheckTask extends TimerTask {
    private Bootstrap bootstrap;

    private ExpirationCheckTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        if (bootstrap.expirationMessage != null) {
            Activity activity = bootstrap.getCurrentActivity();
            if (activity != null) {
                bootstrap.callExpirationChecks(activity);
            }
        }
    }

    ExpirationCheckTask(Bootstrap bootstrap, byte marker) {
        this(bootstrap);
    }
}
