/*
 * Wraps a SurfaceHolder to capture what is drawn. Most calls go straight to the wrapped holder;
 * lockCanvas instead hands out a canvas over an offscreen bitmap sized like the real locked
 * canvas, and unlockCanvasAndPost copies that bitmap onto the real canvas before posting. The kept
 * bitmap lets drawCapturedBitmap redraw the last frame elsewhere.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class RecordingSurfaceHolder implements SurfaceHolder  {
	
	private static int instances = 0;

    private SurfaceHolder delegate;
    
    /**
     * lockedCanvas is the real surface canvas and bitmapCanvas draws into bitmap; both are
     * replaced on every lock.
     */
    private Canvas lockedCanvas = null;
    private Canvas bitmapCanvas = null;
    private Bitmap bitmap = null;
    public RecordingSurfaceHolder(SurfaceHolder delegate) {
        this.delegate = delegate;
    }

	public final void addCallback(Callback callback) {
		delegate.addCallback(callback);
	}

	public final void removeCallback(Callback callback) {
		delegate.removeCallback(callback);
	}

	public final boolean isCreating() {
		return delegate.isCreating();
	}

	public final void setType(int type) {
		delegate.setType(type);
	}

	public final void setFixedSize(int width, int height) {
		delegate.setFixedSize(width, height);
	}

	public final void setSizeFromLayout() {
		delegate.setSizeFromLayout();
	}

	public final void setFormat(int format) {
		delegate.setFormat(format);
	}

	public final void setKeepScreenOn(boolean screenOn) {
		delegate.setKeepScreenOn(screenOn);
	}

	public final Canvas lockCanvas() {
		lockedCanvas = delegate.lockCanvas();

        if (lockedCanvas == null) {
            return null;
        }
		try {
			// A new bitmap is allocated per lock; if that throws or runs out of memory, the caller
			// draws directly on the real canvas instead.
			bitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			return bitmapCanvas;
		} catch (Exception e) {
			return lockedCanvas;
		} catch (OutOfMemoryError e) {
			return lockedCanvas;
		}
		
	}


	public final Canvas lockCanvas(Rect dirty) {
        lockedCanvas = delegate.lockCanvas(dirty);
 
		try {
			bitmap = Bitmap.createBitmap(lockedCanvas.getWidth(), lockedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap);
			return bitmapCanvas;
		} catch (Exception e) {
			return lockedCanvas;
		} catch (OutOfMemoryError e) {
			return lockedCanvas;
		}
		
	}
	
	public final void unlockCanvasAndPost(Canvas canvas) {
		// Identity comparison picks the path: only the bitmap canvas from the latest lock is
		// copied onto the real canvas at the origin.
		if (canvas == bitmapCanvas) {
			lockedCanvas.drawBitmap(bitmap, new Matrix(), new Paint());
			delegate.unlockCanvasAndPost(lockedCanvas);
		} else {
			delegate.unlockCanvasAndPost(canvas);
		}
	}

	public final Rect getSurfaceFrame() {
		return delegate.getSurfaceFrame();
	}

	public final Surface getSurface() {
		return delegate.getSurface();
	}

	public final void drawCapturedBitmap(Canvas canvas) {
		// bitmap is null until a lock allocates one and afterwards holds the last successfully
		// allocated frame.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, new Matrix(), new Paint());
		}
	}
}
