package com.lanviza.internal;

import android.content.DialogInterface;

/**
 * Dialog cancel listener
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private Bootstrap bootstrap;

    DialogCancelListener(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    public final void onCancel(DialogInterface dialog) {
        bootstrap.feedbackDialog = null;
    }
}
