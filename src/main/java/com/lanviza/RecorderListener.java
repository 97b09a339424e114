package com.lanviza;

import com.lanviza.screenshot.ScreenshotTask;

/**
 * Treats screenshot results as network signals: a skip means data is unavailable, and a sent shot
 * means it is available.
 */
final class RecorderListener implements ScreenshotTask.ScreenshotListener {
    private LanviZaSdk outer;

    RecorderListener(LanviZaSdk outer) {
        this.outer = outer;
    }

    @Override
    public final void onScreenshotSkipped() {
        outer.onDataNetworkUnavailable();
    }

    @Override
    public final void onScreenshotSent(int seq) {
        // trafficMonitor is null until start has run.
        if (outer.trafficMonitor != null) {
            outer.trafficMonitor.record(0L, seq);
        }

        outer.onDataNetworkAvailable();
    }
}
