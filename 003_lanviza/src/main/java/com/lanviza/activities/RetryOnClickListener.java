package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.DialogUtils;

final class RetryOnClickListener implements DialogInterface.OnClickListener {

	private WelcomeActivity activity;

	RetryOnClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Calls prepareRetry before dismissing, and calls retry last.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		WelcomeActivity.prepareRetry(this.activity);
		DialogUtils.dismissQuietly(dialog);
		this.activity.retry();
	}
}
