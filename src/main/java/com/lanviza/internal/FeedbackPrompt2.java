/*
 * Shows a yes/no feedback dialog on the current activity when the device is shaken, and stores it
 * in the shared bootstrap so only one can be open at a time. A shake is ignored once the show
 * limit is reached, without a session or activity reference, while a dialog exists or while the
 * feedback screen is resumed. The dialog's buttons and cancel action use listeners owned by the
 * bootstrap.
 */
package com.lanviza.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.DialogHelper;
import com.lanviza.ShakeDetector;
import com.lanviza.activities.ProvideFeedbackActivity;

/**
 * Feedback event prompter for showing the dialog
 */
final class FeedbackPrompt2 implements ShakeDetector.ShakeListener {
    /**
     * The counter is never reset in this class, so after three dialogs every later shake is
     * ignored.
     */
    private static final int MAX_DIALOG_SHOWS = 3;

    private int dialogShows;
    private Bootstrap2 bootstrap;

    FeedbackPrompt2(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
        dialogShows = 0;
    }

    public final void onShake() {
        if (dialogShows >= MAX_DIALOG_SHOWS) {
            return;
        }
        if (bootstrap.session == null || bootstrap.dialog != null || bootstrap.activityRef == null) {
            return;
        }

        // we don't want to display a dialog when the feedback activity is running
        if (ProvideFeedbackActivity.resumed) {
            return;
        }

        Activity activity = bootstrap.getCurrentActivity();

        if (activity == null) {
            return;
        }

        // Counted only after an activity was found, so ignored shakes do not use up the limit.
        dialogShows++;

        Log.d("TESTFAIRYSDK", Constants.FEEDBACK_PROMPT_LOG);
        AlertDialog.Builder builder = DialogHelper.createAlertBuilder(activity);

        builder.setTitle(Constants.FEEDBACK_PROMPT_TITLE);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setOnCancelListener(bootstrap.dialogCancelListener);
        builder.setPositiveButton("Yes", bootstrap.dialogClickListener);
        builder.setNegativeButton("No", bootstrap.dialogNegativeListener);

        bootstrap.dialog = builder.create();
        bootstrap.dialog.show();
        bootstrap.hookDimStateAfterDelay(bootstrap.dialog);
    }
}
