package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import com.lanviza.util.BitmapUtils;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implementation of Runnable, captures current GL frame to a Bitmap and calls a CaptureCallback
 * to handle the bitmap. To do so, it needs the GLSurfaceView to grab pixels from and the
 * CaptureCallback to handle the results of the capture.
 */
final class BitmapCaptureTask implements Runnable {
    private SurfaceCoverView coverView;
    private CaptureCallback callback;
    private GLSurfaceView surfaceView;

    BitmapCaptureTask(SurfaceCoverView coverView, GLSurfaceView surfaceView, CaptureCallback callback) {
        this.surfaceView = surfaceView;
        this.callback = callback;
    }

    /**
     * Must run on the thread that owns the GL context, because the context is taken from whatever
     * EGL context is current on the calling thread. The callback is called on both paths, with
     * either a bitmap or an error reason.
     */
    public final void run() {
    	EGL10 egl = (EGL10) EGLContext.getEGL();
    	GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
    	
        Bitmap b = createBitmapFromSurface(0, 0, surfaceView.getWidth(), surfaceView.getHeight(), gl);

        if(b == null) {
        	callback.onCaptureError("createBitmapFromGLSurface returned null");
        	return;
        }
        
        callback.onBitmapCaptured(b);
    }

    /**
     * Given a GL10 instance, reads current viewport of GL to a bitmap and returns it.
     *
     * @param x      left edge in pixels
     * @param y      bottom edge in pixels
     * @param width  width in pixels
     * @param height height in pixels
     * @param gl     GL10 instance that provides glReadPixels() method
     * @return the captured bitmap from the current GL surface
     */
    private static Bitmap createBitmapFromSurface(int x, int y, int width, int height, GL10 gl) {
        // The buffer holds one int per pixel, and glReadPixels with GL_RGBA and GL_UNSIGNED_BYTE
        // writes 4 bytes per pixel. A 100x50 surface therefore needs 5000 ints.
        int bitmapBuffer[] = new int[width * height];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        int[] pixels;
        try {
            // A GLException from the read or the conversion returns null, which run() reports
            // through onCaptureError.
            gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            pixels = BitmapUtils.flipVertically(bitmapBuffer, width, height);
        } catch (GLException e) {
            // cannot read from OpenGL...
            return null;
        }

        
        // ARGB_8888 stores 4 bytes per pixel, matching the size of the converted int array.
        final Bitmap afterOpenGL = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return afterOpenGL;
    }

}
