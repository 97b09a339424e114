/*
 * Upload callback for one screenshot frame. A success reports the frame index to the traffic
 * monitor when one is set, marks the upload succeeded and asks the bootstrap for the next
 * screenshot, chaining uploads. A failure logs, resets screenshot state and marks the upload
 * failed, requesting no further screenshot.
 */
package com.lanviza.internal;

import com.lanviza.http.ResponseCallback;

final class ScreenshotUploadCallback extends ResponseCallback {
    private int frameIndex;
    private Bootstrap2 bootstrap;

    public ScreenshotUploadCallback(Bootstrap2 bootstrap, int frameIndex) {
        this.bootstrap = bootstrap;
        this.frameIndex = frameIndex;
    }

    @Override
    public void onError(Throwable e, String content) {
        super.onError(e, content);
        bootstrap.log("Failed to send screenshot # " + bootstrap.frameSequence + ", Message: " + e.getMessage());
        bootstrap.resetScreenshotState();

        bootstrap.screenshotUploadFailed();
    }

    @Override
    public void onResponse(String content) {
        super.onResponse(content);

        if (bootstrap.trafficMonitor != null) {
            bootstrap.trafficMonitor.onScreenshotSent(0L, frameIndex);
        }

        bootstrap.screenshotUploadSucceeded();
        bootstrap.sendNextScreenshot();
    }
}
