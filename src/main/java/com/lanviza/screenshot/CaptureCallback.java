/*
 * Receives the outcome of a GL frame capture from BitmapCaptureTask: a captured bitmap is drawn
 * onto the stored canvas, an error is logged, and in both cases one thread waiting on the owner's
 * lock is woken. Static helpers dismiss a dialog quietly and build an alert-dialog builder themed
 * by platform level.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;

public class CaptureCallback {
    SurfaceCoverView owner;
    Canvas canvas;

    public void onBitmapCaptured(Bitmap b) {
        Matrix m = new Matrix();
        canvas.drawBitmap(b, m, new Paint());
        // Notify runs only after drawing finishes, so the woken waiter finds the frame already on
        // the canvas.
        synchronized (owner.lock) {
            owner.lock.notify();
        }
    }

    public void onCaptureError(String reason) {
        Log.d("TESTFAIRYSDK", reason);

        // Waking the waiter on failure too keeps it from waiting for a frame that will not come.
        synchronized (owner.lock) {
            owner.lock.notify();
        }
    }

    CaptureCallback(SurfaceCoverView o, Canvas c) {
        owner = o;
        canvas = c;
    }

    public CaptureCallback() {
    }

    public static void dismissDialog(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    // picks the dialog theme according to the platform level
    public static AlertDialog.Builder createAlertDialogBuilder(Activity activity) {
        if (Build.VERSION.SDK_INT >= 14) {
            return new AlertDialog.Builder(new ContextThemeWrapper(activity, 16974126));
        }
        if (Build.VERSION.SDK_INT >= 11) {
            return new AlertDialog.Builder(new ContextThemeWrapper(activity, 16973935));
        }
        return new AlertDialog.Builder(new ContextThemeWrapper(activity, 16973835));
    }

}
