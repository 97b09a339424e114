/*
 * On any dialog button, dismisses the dialog first and then finishes the WelcomeActivity3 it was
 * built with, so the dialog is not left open over a closing activity.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.util.DialogUtils;

final class FinishOnClickListener implements DialogInterface.OnClickListener {

	private WelcomeActivity3 activity;

	FinishOnClickListener(WelcomeActivity3 activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		DialogUtils.dismissQuietly(dialog);
		this.activity.finish();
	}
}
