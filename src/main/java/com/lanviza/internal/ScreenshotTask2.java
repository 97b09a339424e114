/*
 * Turns the captured pixel buffer into a bitmap, adds the time spent on the red/blue swap to the
 * timing stats, and hands the bitmap to the screenshot listener. The finally block always clears
 * the capturing flag and stamps the capture time, so a failed frame still lets the next capture
 * start.
 */
package com.lanviza.internal;

import android.graphics.Bitmap;

import com.lanviza.util.BitmapUtils;

/**
 * Screenshot task
 */
final class ScreenshotTask2 implements Runnable {
    private Bootstrap2 bootstrap;

    ScreenshotTask2(Bootstrap2 bootstrap) {this.bootstrap = bootstrap;}

    public final void run() {
        try {
            long t1 = System.currentTimeMillis();
            // The swap works in place, so later readers of bootstrap.pixels see the swapped order.
            BitmapUtils.swapRedBlue(bootstrap.pixels);

            bootstrap.timingStats.convertTime += (System.currentTimeMillis() - t1);

            final Bitmap bitmap = Bitmap.createBitmap(bootstrap.frameWidth, bootstrap.frameHeight, Bitmap.Config.ARGB_8888);

            // rows are stored bottom-up, so copy them in reverse order
            bitmap.setPixels(bootstrap.pixels, bootstrap.frameWidth * (bootstrap.frameHeight - 1), -bootstrap.frameWidth, 0, 0, bootstrap.frameWidth, bootstrap.frameHeight);

            bootstrap.lastBitmap = bitmap;
            bootstrap.screenshotTask.onFrameAvailable(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            bootstrap.setCapturing(false);
            bootstrap.lastCaptureTime = System.currentTimeMillis();
        }
    }
}
