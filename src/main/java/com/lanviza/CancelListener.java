/*
 * Clears the feedback manager's dialog field when the user cancels the prompt, letting
 * FeedbackPromptTask show another on a later shake.
 */
package com.lanviza;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

        private FeedbackManager manager;

        CancelListener(FeedbackManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            this.manager.dialog = null;
        }
    }
