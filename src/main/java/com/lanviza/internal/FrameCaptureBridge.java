/*
 * Forwards each captured camera frame, with its timestamp and bitmap, to the bootstrap's
 * sendFrontCameraCapture without further processing.
 */
package com.lanviza.internal;

import android.graphics.Bitmap;

import com.lanviza.camera.FrameCaptureListener;

/**
 * Bridge front camera capture events to camera event
 */
final class FrameCaptureBridge implements FrameCaptureListener {
    private Bootstrap bootstrap;

    FrameCaptureBridge(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    public final void onFrameCaptured(long timestamp, Bitmap bitmap) {
        bootstrap.sendFrontCameraCapture(timestamp, bitmap);
    }
}
