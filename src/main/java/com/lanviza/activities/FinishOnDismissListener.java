/*
 * Dismiss listener that finishes the given activity whenever its dialog goes away, however the
 * dismissal was triggered.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
	private Activity activity;

	FinishOnDismissListener(Activity provideFeedbackActivity) {
		this.activity = provideFeedbackActivity;
	}

	public final void onDismiss(DialogInterface dialog) {
		activity.finish();
	}
}
