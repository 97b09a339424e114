package com.lanviza.activities;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
	private ProvideFeedbackActivity activity;

	FinishOnDismissListener(ProvideFeedbackActivity provideFeedbackActivity) {
		this.activity = provideFeedbackActivity;
	}

	public final void onDismiss(DialogInterface dialog) {
		activity.finish();
	}
}
