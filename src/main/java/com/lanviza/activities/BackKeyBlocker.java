/*
 * Consumes the BACK key for the dialog it is attached to, so that dialog cannot be closed with
 * BACK; every other key is left unhandled.
 */
package com.lanviza.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyBlocker implements DialogInterface.OnKeyListener {

	private AutoUpdateActivity4 activity;

	BackKeyBlocker(AutoUpdateActivity4 autoUpdateActivity) {
	}

	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// prevent pressing BACK button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}
}
