/*
 * Turns bootstrap.pixels into a Bitmap, stores it as lastBitmap and hands it to
 * bootstrap.screenshotTask; the finally block clears the capturing state and stamps
 * lastCaptureTime even if this fails.
 */
package com.lanviza.internal;

import android.graphics.Bitmap;

import com.lanviza.util.BitmapUtils;

/**
 * Builds a screenshot bitmap from the captured pixels
 */
final class ScreenshotTask implements Runnable {
    private Bootstrap2 bootstrap;

	ScreenshotTask(final Bootstrap2 bootstrap){
		this.bootstrap = bootstrap;
	}
	
    @Override
    public final void run() {
		try {
			long t0 = System.currentTimeMillis();
			
	        BitmapUtils.swapRedBlue(bootstrap.pixels);
	
	        long t1 = System.currentTimeMillis();
	        bootstrap.timingStats.convertTime += (t1 - t0);
	
	        // create a bitmap, flipped vertically
	        Bitmap bmp = Bitmap.createBitmap(bootstrap.frameWidth, bootstrap.frameHeight, Bitmap.Config.ARGB_8888);
	        // Starting at the last row with a negative stride reads rows bottom-up: with width 4
	        // and height 3 the offset is 8, so bitmap row 0 comes from pixels 8..11 and row 2 from
	        // 0..3.
	        bmp.setPixels(bootstrap.pixels, bootstrap.frameWidth * (bootstrap.frameHeight - 1), -bootstrap.frameWidth/*stride*/, 0, 0, bootstrap.frameWidth, bootstrap.frameHeight);
	
	        bootstrap.lastBitmap = bmp;
	        bootstrap.screenshotTask.onFrameAvailable(bmp);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            bootstrap.setCapturing(false);
            bootstrap.lastCaptureTime = System.currentTimeMillis();
		}
    }
}
