/*
 * Handles a tap in an email choice dialog by passing the chosen address, or a request for another
 * address, to WelcomeActivity3, then dismissing the dialog.
 */
package com.lanviza.activities;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lanviza.util.DialogUtils;

import java.util.List;

final class EmailChoiceListener implements DialogInterface.OnClickListener {

	private List emails;
	private ArrayAdapter adapter;

	private WelcomeActivity3 activity;

	EmailChoiceListener(WelcomeActivity3 activity, List emails, ArrayAdapter adapter) {
		this.activity = activity;
		this.emails = emails;
		this.adapter = adapter;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Entries past the listed emails stand for choosing another address
		if (which >= this.emails.size()) {
			WelcomeActivity3.onOtherEmailSelected(this.activity);
		}
		else {
			// The address is read from the adapter, not from emails, so adapter positions below
			// emails.size() must hold Strings in the same order.
			String selectedEmail = (String) this.adapter.getItem(which);
			Log.v("TESTFAIRYSDK", "You have selected email " + selectedEmail);
			this.activity.onEmailSelected(selectedEmail);
		}

		DialogUtils.dismissQuietly(dialog);
	}
}
