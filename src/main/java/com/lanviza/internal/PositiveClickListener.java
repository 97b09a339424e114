/*
 * Handles the positive button of the dialog held by Bootstrap2: it closes the dialog, drops the
 * shared reference, then hands off to Bootstrap2's acceptance handler.
 */
package com.lanviza.internal;

import android.content.DialogInterface;

import com.lanviza.DialogHelper;

final class PositiveClickListener implements DialogInterface.OnClickListener {

	private Bootstrap2 bootstrap;

	PositiveClickListener(Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}

	public void onClick(DialogInterface dialog, int which) {

		// Dismisses and clears the reference before notifying acceptance.
		DialogHelper.dismissQuietly(bootstrap.dialog);

		bootstrap.dialog = null;

		// This runs last, so the dialog field is already null when the acceptance handler starts.
		bootstrap.onDialogAccepted();
	}
}
