/*
 * Handles the Yes button: dismisses and clears the prompt first, then opens the feedback activity,
 * so no stored dialog remains while it starts.
 */
package com.lanviza;

import android.content.DialogInterface;

final class PositiveClickListener implements DialogInterface.OnClickListener {

        private FeedbackManager manager;

        PositiveClickListener(FeedbackManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onClick(DialogInterface dialog, int button) {
            DialogHelper.dismissQuietly(this.manager.dialog);
            this.manager.dialog = null;
            this.manager.showFeedbackActivity();
        }
    }
