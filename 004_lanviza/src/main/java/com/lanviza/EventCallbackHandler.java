package com.lanviza;

import com.lanviza.screenshot.EventCallbacks;

/**
 * Responsible for screenshot callbacks
 */
final class EventCallbackHandler implements EventCallbacks {
    private SessionController session;

    EventCallbackHandler(SessionController session) {
        this.session = session;
    }

    @Override
    public final void onFlush() {
        session.flushPending();
    }

    /**
     * Records a touch of the given type and resets the progress state.
     *
     * @param touchType Touch type to log along with event
     */
    @Override
    public final void onProgress(int touchType) {
        // The touch is logged with a zero timestamp only when a recorder exists, but progress is
        // reset either way.
        if (session.touchRecorder != null) {
            session.touchRecorder.addTouch(0L, touchType);
        }
        session.resetProgress();
    }
}
