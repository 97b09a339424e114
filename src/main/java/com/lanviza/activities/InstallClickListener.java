/*
 * Dialog button handler that passes the activity's apkFile to the system through an ACTION_VIEW
 * intent carrying the Android package archive MIME type.
 */
package com.lanviza.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class InstallClickListener implements DialogInterface.OnClickListener {
	private AutoUpdateActivity4 activity;

	InstallClickListener(AutoUpdateActivity4 autoUpdateActivity) {
		this.activity = autoUpdateActivity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(activity.apkFile), "application/vnd.android.package-archive");

		// setFlags replaces any existing flags; addFlags then adds CLEAR_TASK on top of CLEAR_TOP.
		promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		promptInstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Request code 1 identifies this launch when its result returns to the activity.
		activity.startActivityForResult(promptInstall, 1);
	}
}
