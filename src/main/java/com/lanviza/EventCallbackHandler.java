package com.lanviza;

import com.lanviza.screenshot.ScreenshotTask;

/**
 * Responsible for screenshot callbacks
 */
final class EventCallbackHandler implements ScreenshotTask.ScreenshotListener {
    private LanviZaSdk session;

    EventCallbackHandler(LanviZaSdk session) {
        this.session = session;
    }

    @Override
    public final void onScreenshotSkipped() {
        session.onDataNetworkUnavailable();
    }

    /**
     * Records a touch of the given type and resets the progress state.
     *
     * @param touchType Touch type to log along with event
     */
    @Override
    public final void onScreenshotSent(int touchType) {
        // The touch is logged with a zero timestamp only when a recorder exists, but progress is
        // reset either way.
        if (session.trafficMonitor != null) {
            session.trafficMonitor.record(0L, touchType);
        }
        session.onDataNetworkAvailable();
    }
}
