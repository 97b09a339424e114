package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Laid over a GLSurfaceView for one capture. A GL surface draws nothing into a view canvas, so when
 * this view is drawn it reads the surface's current frame on the GL thread (BitmapCaptureTask) and
 * draws it, waiting at most a second. Without a surface it draws nothing and only covers.
 */
final class SurfaceCoverView extends View {

    final Object lock = new Object();

    private GLSurfaceView surfaceView;

    SurfaceCoverView(Context context) {
        super(context);
    }

    SurfaceCoverView(Context context, GLSurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
    }

    void setSurfaceView(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (surfaceView == null) {
            return;
        }
        // The lock is held until wait() releases it, so the callback's notify cannot come first.
        synchronized (lock) {
            surfaceView.queueEvent(new BitmapCaptureTask(this, surfaceView, new CaptureCallback(this, canvas)));
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
