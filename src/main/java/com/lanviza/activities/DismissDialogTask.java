/*
 * Runnable that relabels and then closes AutoUpdateActivity4's shared progressDialog; any
 * exception, such as one from a null dialog, is logged rather than thrown.
 */
package com.lanviza.activities;

import android.util.Log;

final class DismissDialogTask implements Runnable {
    private AutoUpdateActivity4 activity;

    DismissDialogTask(AutoUpdateActivity4 autoUpdateActivity) {
        this.activity = autoUpdateActivity;
    }

    public final void run() {
        // Update the message and close the progress dialog
        try {
            activity.progressDialog.setMessage("Running installer");
            activity.progressDialog.setIndeterminate(true);
            activity.progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception", e);
        }
    }
}
