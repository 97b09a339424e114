/*
 * Continue button handler for the welcome dialog: it closes the dialog through
 * DialogHelper.dismissQuietly before calling proceed, so the dialog is gone when the activity
 * moves on.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.DialogHelper;

final class WelcomeContinueListener implements DialogInterface.OnClickListener {
    private WelcomeActivity3 activity;

    WelcomeContinueListener(WelcomeActivity3 welcomeActivity) {
        this.activity = welcomeActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        DialogHelper.dismissQuietly(dialog);
        activity.proceed();
    }
}
