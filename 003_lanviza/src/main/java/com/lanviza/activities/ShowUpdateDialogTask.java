package com.lanviza.activities;

final class ShowUpdateDialogTask implements Runnable {
    private AutoUpdateActivity activity;

    ShowUpdateDialogTask(AutoUpdateActivity autoUpdateActivity) {
        this.activity = autoUpdateActivity;
    }

    public final void run() {
        activity.showPermissionDialog();
    }
}
