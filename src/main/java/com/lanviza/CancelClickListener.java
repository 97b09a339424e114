/*
 * Clears the owner's dialog reference when the prompt is cancelled, so a later shake can show a
 * new one.
 */
package com.lanviza;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnCancelListener {
    private FeedbackDialog owner;

    CancelClickListener(FeedbackDialog feedbackDialog) {
        this.owner  = feedbackDialog;
    }

    public final void onCancel(DialogInterface dialog) {
        owner.dialog = null;
    }
}
