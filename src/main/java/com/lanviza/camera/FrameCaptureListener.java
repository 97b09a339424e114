package com.lanviza.camera;

import android.graphics.Bitmap;

/**
 * Receives each upright front-camera frame that CameraPreview converted.
 */
public interface FrameCaptureListener {

	void onFrameCaptured(long timestamp, Bitmap bitmap);
}
