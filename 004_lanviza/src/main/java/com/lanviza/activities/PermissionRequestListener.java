package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.lang.reflect.Method;

import com.lanviza.screenshot.CaptureCallback;

final class PermissionRequestListener implements DialogInterface.OnClickListener {
    private AutoUpdateActivity activity;

    PermissionRequestListener(AutoUpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CaptureCallback.dismissDialog(dialog);

        try {
            // Reflection avoids a direct reference to requestPermissions. Where the method is
            // absent, the lookup throws and the error is only logged.
            final Method requestPermissionsMethod = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
            // 1000 matches PERMISSION_REQUEST_CODE in AutoUpdateActivity.
            requestPermissionsMethod.invoke(this.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        } catch (Throwable t) {
            Log.w("TESTFAIRYSDK", "requestPermissionsMethod error", t);
        }
    }
}
