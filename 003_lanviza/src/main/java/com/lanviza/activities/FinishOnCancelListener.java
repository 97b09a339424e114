package com.lanviza.activities;

import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	private ProvideFeedbackActivity activity;

	FinishOnCancelListener(ProvideFeedbackActivity provideFeedbackActivity) {
		this.activity = provideFeedbackActivity;
	}

	public final void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		activity.finish();
	}
}
