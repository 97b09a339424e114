/*
 * Reacts to shakes by showing a Yes/No feedback prompt over the current activity, at most three
 * times per instance. A prompt is shown only when the session has a config, no prompt is already
 * open and ProvideFeedbackActivity is not resumed. The built dialog is stored in owner.dialog, and
 * the owner's listeners decide what Yes, No and cancel do.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.lanviza.session.SessionInfo;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.api.ViewTree;
import com.lanviza.screenshot.CaptureCallback;
import com.lanviza.util.WindowManagerViews;

final class FeedbackPrompter implements ShakeDetector.ShakeListener {
    private static final int MAX_PROMPTS = 3;
    private FeedbackDialog owner;
    private SessionInfo session;
    private int promptCount;

    FeedbackPrompter(FeedbackDialog feedbackDialog, SessionInfo appStateProvider) {
        this.owner = feedbackDialog;
        this.session = appStateProvider;
        this.promptCount = 0;
    }

    @Override
    public final void onShake() {
        if (promptCount >= MAX_PROMPTS) return;

        if (session.getSessionConfig() != null) {
            if (owner.dialog == null) {
                if (!ProvideFeedbackActivity.resumed) {
                    View[] views = WindowManagerViews.getViews();

                    Activity hostActivity = ViewTree.findActivity(views);
                    if (hostActivity == null)
                        return;

                    // Counted only once a host activity is found, so shakes with no activity do
                    // not use up the three prompts; the fourth qualifying shake and every later
                    // one are ignored.
                    promptCount++;
                    Log.d("TESTFAIRYSDK", ResourceStrings.SHAKE_LOG_MESSAGE);

                    AlertDialog.Builder builder = CaptureCallback.createAlertDialogBuilder(hostActivity);
                    builder.setTitle(ResourceStrings.SHAKE_DIALOG_TITLE);
                    builder.setCancelable(true);
                    builder.setIcon(17301659);
                    builder.setOnCancelListener(owner.cancelListener);
                    builder.setPositiveButton("Yes", owner.yesListener);
                    builder.setNegativeButton("No", owner.noListener);
                    owner.dialog = builder.create();
                    owner.dialog.show();
                }
            }
        }
    }
}
