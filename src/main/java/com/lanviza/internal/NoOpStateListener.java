/*
 * Screenshot listener whose skipped and sent callbacks do nothing, and whose constructor does not
 * keep the given bootstrap.
 */
package com.lanviza.internal;

import com.lanviza.screenshot.ScreenshotTask;

/**
 * State listener that ignores all updates
 */
final class NoOpStateListener implements ScreenshotTask.ScreenshotListener {
    private Bootstrap2 bootstrap;

    NoOpStateListener(Bootstrap2 bootstrap) {
    }

    public final void onScreenshotSkipped() {
    }

    public final void onScreenshotSent(int percentage) {
    }
}
