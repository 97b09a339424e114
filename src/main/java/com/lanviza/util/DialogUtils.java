/*
 * Dialog helpers. dismissDialog ignores a null dialog and swallows any exception, and
 * dismissQuietly simply calls it. createAlertBuilder returns an AlertDialog.Builder whose context
 * is the activity wrapped in a dialog theme picked by the running API level.
 */
package com.lanviza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

/**
 * For displaying dialogs
 */
public final class DialogUtils {

    /**
     * Null dialogs are ignored, and any exception from dismiss is swallowed.
     */
    public static void dismissDialog(DialogInterface dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public static void dismissQuietly(DialogInterface dialog) {
        dismissDialog(dialog);
    }

    /**
     * Newer levels are checked first, so each device gets the newest of the three themes it
     * supports: device default from API 14, Holo from 11, and the base theme below that.
     */
    public static AlertDialog.Builder createAlertBuilder(Activity activity) {

        // Choose the dialog theme by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new AlertDialog.Builder(
					new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Dialog));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(
					new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog));
        } else {
            return new AlertDialog.Builder(
					new ContextThemeWrapper(activity, android.R.style.Theme_Dialog));
        }
    }

}
