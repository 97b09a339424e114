/*
 * Ends the whole process with status 0 when the dialog it is attached to is cancelled.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {

	private WelcomeActivity3 activity;

	ExitOnCancelListener(WelcomeActivity3 activity) {}

	public final void onCancel(DialogInterface dialog) {
		System.exit(0);
	}
}
