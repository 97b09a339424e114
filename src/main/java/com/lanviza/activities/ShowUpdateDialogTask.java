/*
 * Runnable wrapper that calls the activity's showPermissionDialog, so that call can be posted or
 * scheduled.
 */
package com.lanviza.activities;

final class ShowUpdateDialogTask implements Runnable {
    private AutoUpdateActivity4 activity;

    ShowUpdateDialogTask(AutoUpdateActivity4 autoUpdateActivity) {
        this.activity = autoUpdateActivity;
    }

    public final void run() {
        activity.showPermissionDialog();
    }
}
