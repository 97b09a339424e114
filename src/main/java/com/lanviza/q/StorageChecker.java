package com.lanviza.q;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * Whether the update screen may save the downloaded file to storage.
 */
public final class StorageChecker {

    /**
     * Runtime checks apply only above LOLLIPOP_MR1. Below that this always returns true.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && PackageManager.PERMISSION_DENIED == context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d("TESTFAIRYSDK", "no write_external_storage");
            return false;
        }
        return true;
    }
}
