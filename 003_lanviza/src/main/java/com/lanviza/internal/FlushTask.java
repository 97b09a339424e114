package com.lanviza.internal;

import java.util.TimerTask;

final class FlushTask extends TimerTask {
    private Bootstrap bootstrap;

    private FlushTask(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        bootstrap.uploadQueue.flush();
    }

    FlushTask(Bootstrap bootstrap, byte marker) {
        this(bootstrap);
    }
}
