/*
 * Handles the negative button of the dialog held by Bootstrap2 by closing it, with no further
 * callback into Bootstrap2.
 */
package com.lanviza.internal;

import android.content.DialogInterface;

import com.lanviza.DialogHelper;

final class NegativeClickListener implements DialogInterface.OnClickListener {

	private Bootstrap2 bootstrap;

	NegativeClickListener(Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}

	public void onClick(DialogInterface dialog, int which) {

		// Dismisses and clears the dialog. Declining triggers nothing else.
		DialogHelper.dismissQuietly(bootstrap.dialog);

		// PositiveClickListener clears this shared field the same way.
		bootstrap.dialog = null;
	}
}
