package com.lanviza.internal;

import android.graphics.Bitmap;

import com.lanviza.util.BitmapUtils;

/**
 * Screenshot task
 */
final class ScreenshotTask2 implements Runnable {
    private Bootstrap bootstrap;

    ScreenshotTask2(Bootstrap bootstrap) {this.bootstrap = bootstrap;}

    public final void run() {
        try {
            long t1 = System.currentTimeMillis();
            BitmapUtils.swapRedBlue(bootstrap.screenshotPixels);

            bootstrap.screenshotTimings.colorSwapTime += (System.currentTimeMillis() - t1);

            final Bitmap bitmap = Bitmap.createBitmap(bootstrap.screenshotWidth, bootstrap.screenshotHeight, Bitmap.Config.ARGB_8888);

            // rows are stored bottom-up, so copy them in reverse order
            bitmap.setPixels(bootstrap.screenshotPixels, bootstrap.screenshotWidth * (bootstrap.screenshotHeight - 1), -bootstrap.screenshotWidth, 0, 0, bootstrap.screenshotWidth, bootstrap.screenshotHeight);

            bootstrap.lastScreenshot = bitmap;
            bootstrap.onScreenshotReady.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            bootstrap.setTakingScreenshot(false);
            bootstrap.lastScreenshotTime = System.currentTimeMillis();
        }
    }
}
