/*
 * Reacts to shake events by showing a Yes/No feedback dialog on the current activity, at most
 * three times for each FeedbackPrompt instance. The session, activity reference, dialog listeners
 * and the open dialog all live on the shared Bootstrap2 object, and this class only builds the
 * dialog and stores it back there. Because the dialog is stored in bootstrap.dialog, further
 * shakes are ignored while it is set.
 */
package com.lanviza.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.lanviza.ShakeDetector;
import com.lanviza.ResourceStrings;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.DialogHelper;

/**
 * Prompts the user for feedback.
 */
final class FeedbackPrompt implements ShakeDetector.ShakeListener {

    private static final int MAX_PROMPTS = 3;
    /**
     * Counts dialogs actually shown; it grows only after a current activity is found, so a shake
     * with no activity does not use up one of the three prompts.
     */
    private int attempts;
    private Bootstrap2 bootstrap;

    FeedbackPrompt(final Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
        attempts = 0;
    }

    @Override
    public final void onShake() {
        // prompt for feedback only if a session was started
        if (attempts >= MAX_PROMPTS) return;
        if (null != bootstrap.session && null == bootstrap.dialog && null != bootstrap.activityRef && !ProvideFeedbackActivity.resumed) {
            Activity activity = bootstrap.getCurrentActivity();
            if (null == activity) return;
            ++attempts;
            Log.d("TESTFAIRYSDK", ResourceStrings.promptShownMessage);
            AlertDialog.Builder alert = DialogHelper.createAlertBuilder(activity);
            alert.setTitle(ResourceStrings.promptTitle);
            alert.setCancelable(true);
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.setOnCancelListener(bootstrap.dialogCancelListener);
            alert.setPositiveButton("Yes", bootstrap.dialogClickListener);
            alert.setNegativeButton("No", bootstrap.dialogNegativeListener);
            bootstrap.dialog = alert.create();
            bootstrap.dialog.show();
            bootstrap.onFeedbackDialogShown(bootstrap.dialog);
        }
    }
}
