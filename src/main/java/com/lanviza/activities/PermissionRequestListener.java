/*
 * Handles a dialog button by closing the dialog and then asking the system for write access to
 * external storage on behalf of the stored update activity. It passes that activity's own request
 * code, so the activity can match the permission result it gets back.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.lanviza.DialogHelper;

import java.lang.reflect.Method;

final class PermissionRequestListener implements DialogInterface.OnClickListener {
    private AutoUpdateActivity4 activity;

    PermissionRequestListener(AutoUpdateActivity4 autoUpdateActivity) {
        this.activity = autoUpdateActivity;
    }


    public final void onClick(DialogInterface dialog, int id) {
        DialogHelper.dismissQuietly(dialog);

        try {

            // The method is found by reflection. If Activity does not declare it, or the call
            // throws, the catch only logs a warning and no request is made.
            Method requestPermissionsMethod = Activity.class.getDeclaredMethod("requestPermissions",
                    new Class[] {
                            String[].class,
                            int.class
                    });

            // request code 1000
            requestPermissionsMethod.invoke(activity,
                    new Object[] {
                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                            AutoUpdateActivity4.PERMISSION_REQUEST_CODE
                    });

        } catch (Throwable e) {
            Log.w("TESTFAIRYSDK", "requestPermissionsMethod error", e);
        }
    }
}
