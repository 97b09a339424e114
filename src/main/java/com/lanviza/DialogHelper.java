/*
 * Builds alert-dialog builders themed for the running Android level, dismisses dialogs without
 * letting failures escape, and can carry a title and message pair. The createBuilder, dismiss and
 * dismissDialog entry points only delegate to createAlertBuilder and dismissQuietly, so behaviour
 * changes belong in those two.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class DialogHelper {

    private String title, message;

    /**
     * Leaves title and message null, so both getters then return null.
     */
    public DialogHelper() {}

    public DialogHelper(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getMessage() {
        return this.message;
    }

    /**
     * A null dialog is a no-op, and exceptions from dismiss are ignored.
     */
    public static void dismissQuietly(DialogInterface dialog) {
        // Exceptions are swallowed, so callers get no sign that dismissal failed.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @SuppressWarnings("deprecation")
    public static AlertDialog.Builder createAlertBuilder(Activity activity) {
        // Picks the newest dialog theme the platform level provides: DeviceDefault from API 14,
        // Holo from API 11, and the plain Theme_Dialog below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The wrapper applies the dialog theme only to the builder's context; the activity
            // keeps its own theme.
            return new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog));
        }

        return new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Dialog));
    }

    public static AlertDialog.Builder createBuilder(Activity activity) {
        // Returns exactly what createAlertBuilder returns for the same activity.
        return createAlertBuilder(activity);
    }

    public static void dismiss(DialogInterface dialog) {
        dismissQuietly(dialog);
    }

    public static void dismissDialog(DialogInterface dialog) {
        dismissQuietly(dialog);
    }

}
