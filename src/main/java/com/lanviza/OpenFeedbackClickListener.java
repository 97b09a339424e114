/*
 * Handles the prompt's positive button: it dismisses and clears the owner's dialog first, so a new
 * prompt may follow, then starts the feedback activity.
 */
package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.screenshot.CaptureCallback;

final class OpenFeedbackClickListener implements DialogInterface.OnClickListener {
    private FeedbackDialog owner;

    OpenFeedbackClickListener(FeedbackDialog feedbackDialog) {
        this.owner  = feedbackDialog;
    }

    public final void onClick(DialogInterface dialog, int which) {
        CaptureCallback.dismissDialog(owner.dialog);
        owner.dialog = null;
        owner.showFeedbackActivity();
    }
}
