/*
 * Runnable that shows a prepared dialog for WelcomeActivity3, but only when the activity is not
 * finishing, so no dialog opens over a closing screen.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

final class WelcomeShowDialogRunnable implements Runnable {
    private AlertDialog dialog;
    private WelcomeActivity3 activity;
    
    WelcomeShowDialogRunnable(WelcomeActivity3 activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }    
    
    @Override
    public final void run() {
        if (!this.activity.isFinishing()) {
            this.dialog.show();
        }
    }    
}
