/*
 * Turns a detected shake into a Yes/No dialog offering feedback. onShake runs its gates in order:
 * show limit, session config present, no dialog already held by the controller, feedback screen
 * not resumed, and a visible activity. Only after all of them pass does it count a show and build
 * the dialog with the controller's shared listeners.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.WindowManagerViews;
import com.lanviza.view.ViewTreeUtils;

/**
 * Called when a shake event is detected. Performs checks to decide
 * if feedback form should be presented. Only shows the form N times max
 * per instance.
 */
final class FeedbackPrompt implements ShakeDetector.ShakeListener {

    private FeedbackController controller;
    private SessionInfo session;
    private int shownCount;
    private static final int MAX_SHOWS = 3;

    FeedbackPrompt(FeedbackController controller, SessionInfo session) {
        this.controller = controller;
        this.session = session;
        shownCount = 0;
    }

    @Override
    public final void onShake() {
        if (shownCount >= MAX_SHOWS) {
            return;
        }

        if (session.getSessionConfig() == null) {
            return;
        }

        if (controller.dialog != null) {
            return;
        }

        if (ProvideFeedbackActivity.resumed) {
            return;
        }

        Activity activity = ViewTreeUtils.findActivity(WindowManagerViews.getViews());
        if (activity == null) {
            return;
        }

        // The count rises only after every gate passes, so suppressed shakes do not use up the
        // three allowed prompts.
        shownCount++;

        Log.d("TESTFAIRYSDK", StringConstants.shakeDetectedMessage);

        AlertDialog.Builder builder = DialogHelper.createBuilder(activity);
        builder.setTitle(StringConstants.feedbackDialogTitle);
        builder.setCancelable(true);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setOnCancelListener(controller.cancelClick);
        builder.setPositiveButton("Yes", controller.positiveClick);
        builder.setNegativeButton("No", controller.negativeClick);
        // Storing the dialog on the controller makes later shakes return early while it is
        // non-null.
        controller.dialog = builder.create();
        controller.dialog.show();
    }
}
