package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

/**
 * View that mirrors the TextureView content being rendered.
 */
public final class TextureMirrorView extends View {

    /**
     * Holds the reference to the target TextureView
     */
    private TextureView textureView;

    /**
     * Creates new instance.
     *
     * @param context The context the view runs in
     */
    private TextureMirrorView(Context context) {
        super(context);
    }

    /**
     * Sets the TextureView that is mirrored to current view.
     *
     * @param newTextureView The TextureView to be captured for mirroring.
     */
    private void setTextureView(TextureView newTextureView) {

        textureView = newTextureView;

    }

    /**
     * Copies the current TextureView frame to the origin each time this view draws. With no target
     * nothing is drawn. getBitmap allocates a new bitmap on every call, and out-of-memory or any
     * other failure skips that frame silently.
     */
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            if (textureView != null) {

                Bitmap currentFrameBitmap = textureView.getBitmap();
                canvas.drawBitmap(currentFrameBitmap, new Matrix(), new Paint());

            }
        } catch (OutOfMemoryError e) {
            return;
        } catch (Exception e) {
            return;
        }
    }
}
