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
			
	        BitmapUtils.processPixels(bootstrap.pixels);
	
	        long t1 = System.currentTimeMillis();
	        bootstrap.timing.processingTime += (t1 - t0);
	
	        // create a bitmap, flipped vertically
	        Bitmap bmp = Bitmap.createBitmap(bootstrap.width, bootstrap.height, Bitmap.Config.ARGB_8888);
	        // Starting at the last row with a negative stride writes rows bottom-up, flipping the
	        // image. Width 4, height 3 gives offset 8, stride -4.
	        bmp.setPixels(bootstrap.pixels, bootstrap.width * (bootstrap.height - 1), -bootstrap.width/*stride*/, 0, 0, bootstrap.width, bootstrap.height);
	
	        bootstrap.screenshot = bmp;
	        bootstrap.onScreenshot.run();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            // Runs even when processing throws, so the capturing flag never stays set.
            bootstrap.setCapturing(false);
            bootstrap.lastScreenshotTime = System.currentTimeMillis();
		}
    }
}
