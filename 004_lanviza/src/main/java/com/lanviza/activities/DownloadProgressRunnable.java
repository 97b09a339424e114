package com.lanviza.activities;

import android.util.Log;

final class DownloadProgressRunnable implements Runnable {
    private int totalBytes;
    private int downloadedBytes;
    private AutoUpdateActivity activity;

    DownloadProgressRunnable(AutoUpdateActivity activity, int totalBytes, int downloadedBytes) {
        this.activity = activity;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public final void run() {
        // Any error, such as progressDialog already cleared, is logged instead of thrown.
        try {
            this.activity.progressDialog.setIndeterminate(false);
            // Shifting by 10 turns bytes into kilobytes for the KB label, e.g. 2097152 >> 10 =
            // 2048.
            this.activity.progressDialog.setMax(this.totalBytes >> 10);
            this.activity.progressDialog.setProgress(this.downloadedBytes >> 10);
        } catch (Exception exp) {
            Log.e("TESTFAIRYSDK", "Exception", exp);
        }
    }
}
