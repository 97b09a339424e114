/*
 * Decides on each shake whether to show the feedback prompt and, if so, builds it with the
 * manager's listeners. Guards run in order: prompt limit, session config present, no prompt
 * already stored on the manager, feedback activity not resumed, and a visible activity to host the
 * dialog.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.view.ViewTreeUtils;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.WindowManagerViews;

final class FeedbackPromptTask implements ShakeDetector.ShakeListener {

    /**
     * Caps prompts per task instance; the count never resets, so the fourth and later shakes are
     * ignored.
     */
    private static final int MAX_PROMPTS = 3;

    private SessionInfo session;
    private FeedbackManager feedbackManager;
    private int shownCount;

    FeedbackPromptTask(FeedbackManager feedbackManager, SessionInfo session) {
        this.feedbackManager = feedbackManager;
        this.session = session;
        this.shownCount = 0;
    }

    public final void onShake() {
        if (this.shownCount >= MAX_PROMPTS) {
            // only show N times
            return;
        }

        if (this.session.getSessionConfig() == null) {
            // lets wait until we have the session ID
            return;
        }

        if (this.feedbackManager.dialog != null) {
            // already showing
            return;
        }

        if (ProvideFeedbackActivity.resumed) {
            // feedback activity is already on
            return;
        }

        View[] views = WindowManagerViews.getViews();
        Activity activity = ViewTreeUtils.findActivity(views);

        if (activity == null) {
            // no activities yet
            return;
        }

        // The count rises before the dialog is built, so a prompt that fails to appear still uses
        // one of the three.
        this.shownCount++;

        final String promptMsg = Constants.FEEDBACK_PROMPT_LOG;

        Log.d("TESTFAIRYSDK", promptMsg);

        AlertDialog.Builder alertBuilder = DialogHelper.createAlertBuilder(activity);
        alertBuilder.setTitle(Constants.FEEDBACK_PROMPT_TITLE);
        alertBuilder.setCancelable(true);
        alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertBuilder.setOnCancelListener(this.feedbackManager.cancelListener);
        alertBuilder.setPositiveButton("Yes", this.feedbackManager.positiveListener);
        alertBuilder.setNegativeButton("No", this.feedbackManager.negativeListener);

        // Storing the dialog on the manager lets the listeners dismiss it and lets the earlier
        // check block duplicates.
        this.feedbackManager.dialog = alertBuilder.create();
        this.feedbackManager.dialog.show();
    }

}
