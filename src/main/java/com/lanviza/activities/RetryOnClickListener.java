/*
 * Responds to any button of a dialog by preparing the activity for a retry, dismissing the dialog,
 * and then retrying, whatever the button.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.util.DialogUtils;

final class RetryOnClickListener implements DialogInterface.OnClickListener {

	/**
	 * Set only in the constructor; every click acts on this same activity.
	 */
	private WelcomeActivity3 activity;

	RetryOnClickListener(WelcomeActivity3 activity) {
		this.activity = activity;
	}

	/**
	 * Calls prepareRetry before dismissing, and calls retry last.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		WelcomeActivity3.prepareRetry(this.activity);
		DialogUtils.dismissQuietly(dialog);
		this.activity.retry();
	}
}
