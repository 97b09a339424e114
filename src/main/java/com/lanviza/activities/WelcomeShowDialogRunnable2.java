/*
 * Runnable that shows a prebuilt alert for the welcome activity when it runs, holding both the
 * activity and the dialog passed to its constructor.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

final class WelcomeShowDialogRunnable2 implements Runnable {
    private AlertDialog dialog;
    private WelcomeActivity3 activity;

    WelcomeShowDialogRunnable2(WelcomeActivity3 activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Skipped once the activity is finishing, as in WelcomeShowDialogRunnable.
        if (!this.activity.isFinishing()) {
            this.dialog.show();
        }
    }
}
