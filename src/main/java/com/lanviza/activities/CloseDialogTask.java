/*
 * Timer task scheduled by FeedbackSendCallback after a successful send: it closes the result
 * alert, finishes the feedback activity and stops the timer that ran it.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

import com.lanviza.DialogHelper;

import java.util.TimerTask;

final class CloseDialogTask extends TimerTask {
    private FeedbackSendCallback feedbackCallback;
    private AlertDialog dialog;

    CloseDialogTask(FeedbackSendCallback feedbackCallback, AlertDialog alert) {
        this.feedbackCallback = feedbackCallback;
        dialog = alert;
    }

    public final void run() {
        DialogHelper.dismissQuietly(dialog);
        feedbackCallback.feedbackActivity.finish();
        // Cancelling the timer from inside its own task means nothing further runs on it.
        feedbackCallback.timer.cancel();
    }
}
