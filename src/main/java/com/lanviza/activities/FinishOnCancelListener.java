/*
 * Cancel listener that dismisses the cancelled dialog and then finishes the given activity, so
 * cancelling the dialog also leaves the screen.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	private Activity activity;

	FinishOnCancelListener(Activity provideFeedbackActivity) {
		this.activity = provideFeedbackActivity;
	}

	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}
}
