/*
 * Timer task that reads audio from the recorder into a buffer sized at construction. It pauses
 * reads while the bootstrap is stopped, and it stops the recorder and cancels itself once the
 * session is no longer active.
 */
package com.lanviza.internal;

import android.util.Log;

import java.util.TimerTask;

final class AudioRecordingTask extends TimerTask {
    private InstrAudioRecord recorder;
    private byte[] audioBuffer;
    private boolean paused = false;
    private Bootstrap2 bootstrap;

    public AudioRecordingTask(Bootstrap2 bootstrap, InstrAudioRecord recorder, int bufferSize) {
        this.bootstrap = bootstrap;
        this.recorder = recorder;
        this.audioBuffer = new byte[bufferSize];
    }

    @Override
    public void run() {
        // An ended session stops the recorder and cancels this task, so later timer ticks never
        // run it again.
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            Log.v("TESTFAIRYSDK", "Session is no longer valid, stopping audio recording");
            recorder.stop();
            this.cancel();
            return;
        }
        // The first stopped tick flushes the recorder once and sets paused, and later stopped
        // ticks skip. The first tick after the bootstrap resumes clears paused and reads in that
        // same tick.
        if (bootstrap.stopped && !paused) {
            paused = true;
            recorder.flushGracefully();
            return;
        } else if (!bootstrap.stopped && paused) {
            paused = false;
        } else if (paused) {
            return;
        }
        recorder.read(audioBuffer, 0, audioBuffer.length);
    }
}
