/*
 * Wraps another SurfaceHolder so that each frame drawn through it is also kept in a bitmap. Every
 * SurfaceHolder call passes straight to the wrapped holder except locking and posting. lockCanvas
 * locks the real surface, then hands the caller a canvas backed by a new ARGB_8888 bitmap of the
 * same size. unlockCanvasAndPost copies that bitmap onto the locked surface canvas and posts it,
 * and drawMirror can redraw the last captured frame on any other canvas. Calls must come in
 * lock/unlock pairs, because each lock overwrites the shared locked canvas, bitmap and bitmap
 * canvas.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class BitmapSurfaceHolder implements SurfaceHolder {
    private SurfaceHolder surfaceHolder;
    private static int frameCount;
    /**
     * Set by each lock call and read by the next unlockCanvasAndPost; lockedCanvas is the
     * surface's own canvas, and bitmapCanvas draws into bitmap.
     */
    private Canvas lockedCanvas = null;
    private Canvas bitmapCanvas = null;
    private Bitmap bitmap = null;

    public BitmapSurfaceHolder(SurfaceHolder sHolder) {
        super();
        surfaceHolder = sHolder;
    }

    @Override
    public final void addCallback(SurfaceHolder.Callback callback) {
        surfaceHolder.addCallback(callback);
    }

    @Override
    public final void removeCallback(SurfaceHolder.Callback callback) {
        surfaceHolder.removeCallback(callback);
    }

    @Override
    public final boolean isCreating() {
        return surfaceHolder.isCreating();
    }

    @Override
    public final void setType(int i) {
        surfaceHolder.setType(i);
    }

    @Override
    public final void setFixedSize(int i, int j) {
        surfaceHolder.setFixedSize(i, j);
    }

    @Override
    public final void setSizeFromLayout() {
        surfaceHolder.setSizeFromLayout();
    }

    @Override
    public final void setFormat(int i) {
        surfaceHolder.setFormat(i);
    }

    @Override
    public final void setKeepScreenOn(boolean flag) {
        surfaceHolder.setKeepScreenOn(flag);
    }

    @Override
    public final Canvas lockCanvas() {
        lockedCanvas = surfaceHolder.lockCanvas();
        if (lockedCanvas == null) {
            return null;
        }
        try {
            // A 1080x1920 surface needs about 8 MB at 4 bytes per pixel. If allocation fails, the
            // surface canvas is returned instead, bitmap keeps the previous frame, and unlock
            // posts the surface canvas directly.
            bitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            return bitmapCanvas;
        } catch (Exception ex) {
            return lockedCanvas;
        } catch (OutOfMemoryError oom) {
            return lockedCanvas;
        }
    }

    @Override
    public final Canvas lockCanvas(Rect rect) {
        lockedCanvas = surfaceHolder.lockCanvas(rect);
        try {
            // Sized from the locked canvas rather than from rect.
            bitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            return bitmapCanvas;
        } catch (Exception ex) {
            return lockedCanvas;
        } catch (OutOfMemoryError oom) {
            return lockedCanvas;
        }
    }

    @Override
    public final void unlockCanvasAndPost(Canvas canvas) {
        // An identity check: only the canvas handed out by the last lock triggers the copy, and
        // any other canvas is posted as is.
        if (canvas == bitmapCanvas) {
            // The copy must come before posting, because posting releases lockedCanvas; an
            // identity Matrix draws the bitmap unscaled at the origin.
            lockedCanvas.drawBitmap(bitmap, new Matrix(), new Paint());
            surfaceHolder.unlockCanvasAndPost(lockedCanvas);
        } else {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public final Rect getSurfaceFrame() {
        return surfaceHolder.getSurfaceFrame();
    }

    @Override
    public final Surface getSurface() {
        return surfaceHolder.getSurface();
    }

    public final void drawMirror(Canvas canvas) {
        // Nothing has been captured until a lock call has allocated a bitmap.
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, new Matrix(), new Paint());
    }
}
