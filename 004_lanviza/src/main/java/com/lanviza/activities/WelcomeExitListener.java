package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.screenshot.CaptureCallback;

final class WelcomeExitListener implements DialogInterface.OnClickListener {
    private WelcomeActivity activity;

    WelcomeExitListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Exit closes the dialog first, then finishes the welcome activity.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CaptureCallback.dismissDialog(dialog);

        activity.finish();
    }

}
