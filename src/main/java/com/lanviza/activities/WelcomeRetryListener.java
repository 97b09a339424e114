/*
 * Dialog button handler for WelcomeActivity3 that dismisses the dialog and then calls the
 * activity's uploadAnonymousEvents.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.DialogHelper;

final class WelcomeRetryListener implements DialogInterface.OnClickListener {
    private WelcomeActivity3 activity;

    WelcomeRetryListener(WelcomeActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogHelper.dismissDialog(dialog);

        this.activity.uploadAnonymousEvents();
    }

}
