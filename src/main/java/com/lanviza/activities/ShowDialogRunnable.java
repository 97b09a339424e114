/*
 * When run, shows the given dialog only while the WelcomeActivity3 is not finishing, so no dialog
 * is opened over an activity that is closing.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

final class ShowDialogRunnable implements Runnable {

	private WelcomeActivity3 activity;
	private AlertDialog dialog;
	ShowDialogRunnable(WelcomeActivity3 activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	public final void run() {
		if (!this.activity.isFinishing()) {
			this.dialog.show();
		}
	}
}
