/*
 * Click handler that logs the feedback cancellation and finishes the owning feedback activity, so
 * nothing from the form is sent.
 */
package com.lanviza.activities;

import android.util.Log;
import android.view.View;

import com.lanviza.Constants;

final class CancelClickListener implements View.OnClickListener {
	private ProvideFeedbackActivity4 activity;

	CancelClickListener(ProvideFeedbackActivity4 provideFeedbackActivity) {
		this.activity = provideFeedbackActivity;
	}

	public final void onClick(View v) {
		Log.d("TESTFAIRYSDK", Constants.LOG_FEEDBACK_CANCELLED);
		activity.finish();
	}
}
