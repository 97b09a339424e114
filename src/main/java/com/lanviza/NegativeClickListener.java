/*
 * Handles the No button: dismisses the prompt and nulls the manager's dialog so a later shake may
 * prompt again, within the prompt limit.
 */
package com.lanviza;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {

        private FeedbackManager manager;

        NegativeClickListener(FeedbackManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onClick(DialogInterface dialog, int button) {
            DialogHelper.dismissQuietly(this.manager.dialog);
            this.manager.dialog = null;
        }
    }
