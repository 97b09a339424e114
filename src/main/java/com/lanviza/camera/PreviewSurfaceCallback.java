/*
 * Starts the camera preview once the preview surface has a size: surfaceChanged binds the camera
 * to the holder and calls startPreview, and does nothing if the camera was never opened or has
 * been released.
 */
package com.lanviza.camera;

import android.util.Log;
import android.view.SurfaceHolder;

final class PreviewSurfaceCallback implements
		android.view.SurfaceHolder.Callback {

	private CameraPreview preview;
	
	PreviewSurfaceCallback(CameraPreview preview) {
		this.preview = preview;
	}
	
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		try{
			Log.v("TESTFAIRYSDK",  "surfaceChanged camera=" + this.preview.camera + " width=" + width + " height=" + height);

			if ( null == this.preview.camera )
			{
				Log.e("TESTFAIRYSDK", "Camera not initialized, returning");
				return;
			}
					
			Log.d("TESTFAIRYSDK", "Starting preview");							
			
			// surfaceChanged may run again when the surface changes, and each call binds the
			// display and starts the preview again.
			this.preview.camera.setPreviewDisplay(holder);
			this.preview.camera.startPreview();
		}
		catch(Exception ex){
			Log.e("TESTFAIRYSDK", "Exception", ex);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
	}

}
