/*
 * When run, shows the given dialog only if the WelcomeActivity3 is not finishing, so a dialog is
 * never opened over an activity that is already being closed.
 */
package com.lanviza.activities;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable {

	private WelcomeActivity3 activity;
	private AlertDialog dialog;

	ShowDialogTask(WelcomeActivity3 welcomeActivity, AlertDialog dialog) {
		this.activity = welcomeActivity;
		this.dialog = dialog;
	}

	public final void run() {
		if (!this.activity.isFinishing()) {
			this.dialog.show();
		}
	}
}
