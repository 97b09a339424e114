/*
 * Ends the whole process with status 0 on any button of the dialog, whatever value which holds.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener {

	private WelcomeActivity3 activity;

	ExitOnClickListener(android.app.Activity activity) {}

	public final void onClick(DialogInterface dialog, int which) {
		System.exit(0);
	}
}
