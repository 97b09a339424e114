/*
 * Timer task that FeedbackRequestCallback creates with a dialog; it dismisses that dialog,
 * finishes the owner's activity and cancels the owner's timer so nothing else scheduled on it
 * runs.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

import java.util.TimerTask;

import com.lanviza.screenshot.CaptureCallback;

final class FeedbackDismissTask extends TimerTask {
    private AlertDialog dialog;
    private FeedbackRequestCallback owner;

    FeedbackDismissTask(FeedbackRequestCallback owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        CaptureCallback.dismissDialog(dialog);
        this.owner.activity.finish();
        this.owner.timer.cancel();
    }
}
