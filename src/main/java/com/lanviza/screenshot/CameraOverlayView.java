package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanviza.BitmapSurfaceHolder;

/**
 * Laid over a SurfaceView whose holder draws into a BitmapSurfaceHolder, for one capture: draws the
 * last frame that holder kept.
 */
final class CameraOverlayView extends View {

    private BitmapSurfaceHolder surfaceHolder;

    CameraOverlayView(Context context) {
        super(context);
    }

    void setSurfaceHolder(BitmapSurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (surfaceHolder != null) {
            surfaceHolder.drawMirror(canvas);
        }
    }
}
