/*
 * Clears the bootstrap's dialog reference when the dialog is cancelled, so the bootstrap no longer
 * holds a dismissed dialog.
 */
package com.lanviza.internal;

import android.content.DialogInterface;

/**
 * Dialog cancel listener
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private Bootstrap2 bootstrap;

    DialogCancelListener(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    public final void onCancel(DialogInterface dialog) {
        bootstrap.dialog = null;
    }
}
