package com.lanviza;

import com.lanviza.activities.AutoUpdateActivity;

/**
 * Restarts the session when the update screen reports that it is done.
 */
final class UpgradeListener implements AutoUpdateActivity.AutoUpdateCallback {
    private LanviZaSdk outer;

    UpgradeListener(LanviZaSdk sdk){
        this.outer = sdk;
    }

    @Override
    public final void onUpdateDismissed() {
        outer.restartSession();
    }

    @Override
    public final void onUpdateDeclined() {
        outer.restartSession();
    }
}
