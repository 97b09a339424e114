/*
 * Converts each NV21 preview frame from the camera into an ARGB_8888 Bitmap, rotates it to match
 * the preview's displayOrientation and passes it, with its arrival time, to the
 * FrameCaptureListener. After every frame, whether or not conversion failed, it sets the preview's
 * frameReady so PreviewRefillTask can queue the buffer again.
 */
package com.lanviza.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;

final class PreviewFrameConverter implements Camera.PreviewCallback {

	private CameraPreview preview;
	/**
	 * Reused between frames and reallocated only when the preview size changes.
	 */
	private int[] argbPixels;
	private final FrameCaptureListener frameListener;
	
	public PreviewFrameConverter(CameraPreview preview, 
		FrameCaptureListener frameListener) 
	{
		this.preview = preview;
		this.argbPixels = null;
		this.frameListener = frameListener;
	}
	


	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) 
	{
		
		if ( null == this.preview.camera ){
			return;
		}
			
		try {
		
			// Taken before conversion, so the reported time is when the frame arrived, not when
			// the bitmap was ready.
			long now = System.currentTimeMillis();
			
			int width = camera.getParameters().getPreviewSize().width;
			int height = camera.getParameters().getPreviewSize().height; 
			
			int nsize = width * height;
	
	        if ((null == argbPixels) || (argbPixels.length != nsize)) {
	            argbPixels = new int[nsize];
	        }
			
			// convert the NV21 preview frame to ARGB_8888
			int y1192, r, g, b;
			int ypsVal;
			int yps = 0;
			int itmp = 0;
			// In NV21 the width*height luma bytes come first, followed by interleaved V,U byte
			// pairs, one pair for each 2x2 block of pixels.
			int upsIdx = width * height;
			int u = 0, v = 0;
			int argb8888Idx = 0;
			for (int currY = 0; currY < height; currY++) {
				// Each chroma row serves two luma rows; for a 176x144 frame, pixel row 3 reads its
				// chroma from offset 25344 + 1*176.
				ypsVal = currY >> 1;
				int upsYIdx = upsIdx + ypsVal * width;
				for (int currX = 0; currX < width; currX++) {
					int y = (0xff & ((int) data[yps++])) - 16;
					y = 0 > y ? 0 : y;
					// A new V,U pair is read on even columns and reused for the odd column that
					// follows.
					if ((currX & 1) == 0) {
						itmp = upsYIdx++;
						v = data[itmp] & 0xff;
						itmp = upsYIdx++;
						u = data[itmp] & 0xff;
						u = u - 128;
						v = v - 128;
					}
					y1192 = 1192 * y;
					r = y1192 + 1634 * v;
					g = y1192 - 833 * v - 400 * u;
					b = y1192 + 2066 * u;
					// Channel values carry 10 fractional bits. Clamping to 262143 (2^18-1) keeps 8
					// integer bits, and the shifts by 6, 2 and 10 below move bits 10 to 17 of r, g
					// and b into the red, green and blue bytes.
					r = 0 > r ? 0 : (262143 < r ? 262143 : r);
					g = 0 > g ? 0 : (262143 < g ? 262143 : g);
					b = 0 > b ? 0 : (262143 < b ? 262143 : b);
					argbPixels[argb8888Idx++] = ((255 << 24) & 0xff000000) | ((r << 6) & 0xff0000)
							| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				}
			}
			
	            
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.setPixels(argbPixels, 0, width, 0, 0,
	    		width, height);
	    
        if(preview.displayOrientation != 0) {
        	// For a displayOrientation of 90 this rotates by 270 degrees; a new, filtered bitmap
        	// replaces the unrotated one.
        	float rotation = 360-preview.displayOrientation; 
	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotation);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        
        
        // Report bitmap image to the listener
        frameListener.onFrameCaptured(now, bitmap);
	    
		}
		catch(Exception ex) {
			Log.e("TESTFAIRYSDK", "Exception", ex);
		}

        
		// set the flag that we are ready for the next preview
		preview.frameReady = true;
	}

}
