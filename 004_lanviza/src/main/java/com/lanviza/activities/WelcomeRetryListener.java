package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.screenshot.CaptureCallback;

final class WelcomeRetryListener implements DialogInterface.OnClickListener {
    private WelcomeActivity activity;

    WelcomeRetryListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Retry closes this dialog and starts the anonymous event upload again.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CaptureCallback.dismissDialog(dialog);

        this.activity.uploadAnonymousEvents();
    }

}
