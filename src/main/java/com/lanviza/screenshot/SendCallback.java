/*
 * Completes one screenshot upload for the owning task. On success it reports the compressed size
 * to the listener and calls clearPending. On failure it reports a skipped frame, sets resending,
 * releases busy and stamps lastCaptureTime, leaving pendingUpload in place on the owner.
 */
package com.lanviza.screenshot;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

final class SendCallback extends ResponseCallback {
    private int size;
    private ScreenshotTask2 owner;

    public SendCallback(ScreenshotTask2 screenshotTask, int size) {
        this.owner = screenshotTask;
        this.size = size;
    }

    @Override
    public final void onFailure(Throwable throwable, String string) {
        super.onFailure(throwable, string);
        Log.d("TESTFAIRYSDK", "Failed to send screenshot # " + this.owner.sequence + ", Message: " + throwable.getMessage());
        this.owner.listener.onScreenshotSkipped();
        this.owner.resending = true;
        this.owner.busy = false;
        this.owner.lastCaptureTime = System.currentTimeMillis();
    }

    @Override
    public final void onSuccess(String string) {
        super.onSuccess(string);
        this.owner.listener.onScreenshotSent(this.size);
        this.owner.clearPending();
    }
}
