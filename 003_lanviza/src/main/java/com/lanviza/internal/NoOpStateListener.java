package com.lanviza.internal;

import com.lanviza.recording.StateListener;

/**
 * State listener that ignores all updates
 */
final class NoOpStateListener implements StateListener {
    private Bootstrap bootstrap;

    NoOpStateListener(Bootstrap bootstrap) {
    }

    public final void onReset() {
    }

    public final void onProgress(int percentage) {
    }
}
