/*
 * Runs a front-camera preview and hands each converted frame to a FrameCaptureListener, at most
 * about once per second. startPreview opens the camera, picks the smallest preview size, sets the
 * display orientation and builds a small SurfaceView. attach then adds that view to a container
 * and starts a timer, and PreviewSurfaceCallback starts the camera preview once the surface has a
 * size. Frames arrive through one shared callback buffer: PreviewFrameConverter sets frameReady
 * after each frame, and PreviewRefillTask hands the buffer back to the camera on its one-second
 * timer. stop detaches the view, cancels the timer and releases the camera.
 */
package com.lanviza.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;

public class CameraPreview {
    /**
     * Index of the opened camera; stays -1 until openCamera looks for a front-facing one.
     */
    private int cameraId;
	private Timer refillTimer;
		
	private PreviewRefillTask refillTask;
	private PreviewSurfaceCallback surfaceCallback;
	private SurfaceView surfaceView;
		    

    private int previewWidth;
    private int previewHeight;
	
	/**
	 * Package-visible so the converter, refill task and surface callback can reach it. It is null
	 * before openCamera and after releaseCamera, and each of those three checks for null.
	 */
	Camera camera = null;
	/**
	 * The one buffer passed between the camera and PreviewRefillTask, which queues it again after
	 * each handled frame.
	 */
	byte[] previewBuffer = null;

    private ViewGroup container;
	private WindowManager windowManager;
    /**
     * Degrees passed to setDisplayOrientation (0, 90, 180 or 270); PreviewFrameConverter rotates
     * each bitmap by 360 minus this value.
     */
    int displayOrientation;
    
    
    /**
     * Upper bound, before density scaling, for the longer side of the on-screen preview.
     */
    private static final int MAX_PREVIEW_SIZE = 75;
    
    private FrameCaptureListener frameListener;
	
	/**
	 * Set by PreviewFrameConverter when a frame has been handled and cleared by PreviewRefillTask
	 * when it queues the buffer again, so the buffer goes back only after the previous frame was
	 * processed.
	 */
	boolean frameReady = false;
    
    /**
     * Only stores collaborators and the window manager; the camera is not opened until
     * startPreview.
     */
    public CameraPreview(Context context, FrameCaptureListener receiver) {
    	displayOrientation = 0;
    	
    	cameraId = -1;
    	
    	refillTask = new PreviewRefillTask(this);
    	surfaceCallback = new PreviewSurfaceCallback(this);
    	
    	frameListener = receiver;
    	
	    windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }
    
   /**
    * surfaceView is created in openCamera, so startPreview must run first; without it no view is
    * added. Only the first container is kept until detach clears it.
    */
   public final void attach( ViewGroup container )
    {
    	if(this.container == null && this.surfaceView != null) {
    		this.container = container;
    		this.container.addView(this.surfaceView);
    	}
    
    	// One timer per attach/detach cycle: its first run is immediate, then it repeats every
    	// 1000 ms.
    	if(refillTimer == null) {
    		refillTimer = new Timer();
    		refillTimer.schedule(refillTask, 0, 1000);
    	}
    }
   
	private void detach() {
		if(container != null && surfaceView != null) {
			container.removeView(this.surfaceView);
		}
		
		if(refillTimer != null) {
			refillTimer.cancel();
			refillTimer = null;
			// A cancelled task cannot be scheduled again, so the next attach gets a new one.
			refillTask = new PreviewRefillTask(this);
		}
		
		// Clearing the container lets a later attach add the view again.
		container = null;
	}

	public final void stop(){
        // Detaching first cancels the timer, so it stops queuing buffers before the camera is
        // released.
        detach();
		releaseCamera();
	}

	private void releaseCamera() {
		if ( null != this.camera ){
            this.camera.release();
            this.camera = null;
        }
		
		// Resets the frame state so nothing from this camera carries over to the next openCamera.
		frameReady = false;
    }

    //
    // Opens the front camera and prepares the preview surface.
    //
    public final void startPreview(Context ctx)
    {
        openCamera(ctx);
    }

    private void openCamera(Context ctx)
    {
        // Any exception is only logged; if it happens before the SurfaceView is created, attach
        // adds no view.
        try{
            // find the front camera

        	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        	// Stays -1 if no camera reports CAMERA_FACING_FRONT.
        	int frontCameraCandidate = -1;
        	for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
        	      Camera.getCameraInfo(i, cameraInfo);
        	      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	          frontCameraCandidate = i;
        	          break;
        	      }
        	}
        	
        	cameraId = frontCameraCandidate;
        	Log.v("TESTFAIRYSDK", "Found front camera at " + cameraId);
        	
        	
            this.camera = Camera.open(cameraId);

            Parameters params = this.camera.getParameters();

            Log.v("TESTFAIRYSDK", "Params: " + params.getPictureSize().width + " x " + params.getPictureSize().height);
            // lowestWidth == 0 marks the first candidate. The supported preview size with the
            // smallest area becomes the preview size.
            int lowestWidth = 0, lowestHeight = 0;
            for (Size size : params.getSupportedPreviewSizes()) {
            	   if(lowestWidth == 0 || 
            			   size.width * size.height < lowestWidth * lowestHeight) {
            		   lowestWidth = size.width;
            		   lowestHeight = size.height;
            	   }
            	   Log.v("TESTFAIRYSDK", "+ Supported " + size.width + "x" + size.height);
            }
            
            for(int[] range : params.getSupportedPreviewFpsRange()) {
            	// The camera reports FPS ranges scaled by 1000, hence the division.
            	Log.v("TESTFAIRYSDK", "Preview rates: " + range[0] / 1000 + " to " + range[1]/1000);
            }
            
            Log.v("TESTFAIRYSDK", "Picked up lowest resolution of " + lowestWidth + "x" + lowestHeight);
            
            params.setPreviewSize(lowestWidth, lowestHeight);
            
            this.camera.setParameters(params);
            
            this.surfaceView = new SurfaceView( ctx   );

            final SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
            surfaceHolder.addCallback(this.surfaceCallback);
            surfaceHolder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // handle rotated devices
            
            int degrees = 0;
            // Example: a front camera with sensor orientation 270 on a display at ROTATION_0 gives
            // (270+0)%360=270, mirrored to (360-270)%360=90; a back camera with orientation 90 at
            // ROTATION_90 gives (90-90+360)%360=0.
            int rotation = windowManager.getDefaultDisplay().getRotation();
            
            Log.d("TESTFAIRYSDK", "Camera surface changed, new rotation = " + rotation);
            
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }
            
            displayOrientation = result;
            
            Log.d("TESTFAIRYSDK", "Using displayOrientation=" + displayOrientation);

            this.camera.setDisplayOrientation(result);
            
            // Handle portrait layout by swapping width, height
            if(result == 90 || result == 270) {
            	int temp = lowestWidth;
            	lowestWidth = lowestHeight;
            	lowestHeight = temp;
            }
            
        	// After the swap, width and height describe the view as shown on screen; their
        	// product, which sizes previewBuffer, does not change.
        	int width = lowestWidth;
        	int height = lowestHeight;
        	
        	// limit the preview to MAX_PREVIEW_SIZE, keeping the aspect ratio
        	if (width > MAX_PREVIEW_SIZE || height > MAX_PREVIEW_SIZE)
        	{
        		// Example: 176x144 swapped to 144x176 gives hwRatio 0.818, so width becomes
        		// (int)(75*0.818)=61 and height 75.
        		float hwRatio = (float)width / (float)height;
        		if (hwRatio >= 1.0)          // >= 1.0
        		{
        			width = MAX_PREVIEW_SIZE;         // max width
        			height = (int)((float)MAX_PREVIEW_SIZE / hwRatio); // calculated height
        		}
        		else                       // < 1.0
        		{
        			width = (int)((float)MAX_PREVIEW_SIZE * hwRatio); // Calculated width
        			height = MAX_PREVIEW_SIZE;             // Max height
        		}
        	}
        	
        	// Scale by the display density
        	float density = ctx.getResources().getDisplayMetrics().density;

        	Log.d("TESTFAIRYSDK", "Using " + density + " dpi => " + (int)(width*density) + "x" + (int)(height*density));

            // With density 2.0, the 61x75 example becomes a 122x150 surface; fractions are
            // truncated.
            surfaceHolder.setFixedSize( (int)(width*density), (int)(height*density));

            // Sized from the camera preview size, not the scaled view size, at three bytes per
            // pixel, which is more than the 1.5 bytes per pixel an NV21 frame uses.
            this.previewBuffer = new byte[lowestWidth*lowestHeight * 3];
            // Queuing the buffer here lets the first frame arrive; every later frame depends on
            // PreviewRefillTask queuing it again.
            camera.addCallbackBuffer(this.previewBuffer);
            
            PreviewFrameConverter converter =  new PreviewFrameConverter(this,
            		// This is where picture is received
            		frameListener);
            
            // With a buffered callback, the camera delivers a frame only while a queued buffer is
            // available.
            this.camera.setPreviewCallbackWithBuffer(converter);

            
        }catch (Exception ex){
            Log.e("TESTFAIRYSDK", "Exception" , ex );
        }
    }


    private int computeDisplayOrientation(int cameraId) {
        int degrees = 0;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        
        Log.d("TESTFAIRYSDK", "Camera surface changed, new rotation = " + rotation);
        
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }   
        
        return result;
    }
    
    private static int findFrontCamera() {
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
    	      android.hardware.Camera.getCameraInfo(i, cameraInfo);
    	      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
    	          return i;
    	      }
    	}
    	return -1;
	}

    public CameraPreview() {
    }

	public static String toBase64(byte [] array) {
		// NO_WRAP produces a single line with no line breaks.
		String result = Base64.encodeToString(array, Base64.NO_WRAP);
		if(result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
    }
    
    private static String md5Base64(byte [] array) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(array);
		byte [] md5sum = md5.digest();
		String result = Base64.encodeToString(md5sum, Base64.NO_WRAP);
		if(result.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
    }

}
