/*
 * Handles the prompt's negative button: it dismisses the owner's dialog through CaptureCallback,
 * then clears the reference so FeedbackPrompter can show another prompt.
 */
package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.screenshot.CaptureCallback;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private FeedbackDialog owner;

    DismissClickListener(FeedbackDialog feedbackDialog) {
        this.owner  = feedbackDialog;
    }

    public final void onClick(DialogInterface dialog, int which) {
        CaptureCallback.dismissDialog(owner.dialog);
        owner.dialog = null;
    }
}
