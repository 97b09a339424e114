/*
 * Runnable that switches the shared progressDialog to determinate mode and sets its maximum and
 * position from the counts it was built with.
 */
package com.lanviza.activities;

import android.util.Log;

final class ProgressUpdateTask implements Runnable {
    private int total;
    private int progress;
    private AutoUpdateActivity4 activity;

    ProgressUpdateTask(AutoUpdateActivity4 autoUpdateActivity, int total, int progress) {
        this.activity = autoUpdateActivity;
        this.total = total;
        this.progress = progress;
    }

    public final void run() {
        try {
            activity.progressDialog.setIndeterminate(false);

            // Both values are shifted right by 10, dividing by 1024 and rounding down; for example
            // 3,145,728 of 10,485,760 shows as 3072 of 10240.
            activity.progressDialog.setMax(total >> 10);
            activity.progressDialog.setProgress(progress >> 10);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception", e);
        }
    }
}
