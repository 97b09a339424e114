/*
 * Timer task that gives the preview's single callback buffer back to the camera once the previous
 * frame has been handled.
 */
package com.lanviza.camera;

import java.util.TimerTask;

final class PreviewRefillTask extends TimerTask {

	private CameraPreview preview;
	
	PreviewRefillTask(CameraPreview preview) {
		super();
		
		this.preview = preview;
	}
	
	@Override
	public final void run() {
		if(preview.frameReady && preview.camera != null) {
			preview.frameReady = false;
			preview.camera.addCallbackBuffer(preview.previewBuffer);
		}
	}

}
