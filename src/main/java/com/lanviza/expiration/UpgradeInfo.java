package com.lanviza.expiration;

import android.app.Activity;
import android.content.Intent;

import com.lanviza.activities.AutoUpdateActivity;

/**
 * The server offers a newer build for the expired one: shown as the update screen.
 */
public class UpgradeInfo extends ExpiredSessionHandler {

    private final boolean mandatory;
    private String upgradeUrl;
    private String appName;
    private String newVersion;

    public UpgradeInfo() {
        this(true);
    }

    public UpgradeInfo(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    @Override
    public void show(Activity activity) {
        Intent intent = new Intent(activity, AutoUpdateActivity.class);
        intent.putExtra("appName", appName);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("upgradeUrl", upgradeUrl);
        intent.putExtra("isUpgradeMandatory", mandatory);
        activity.startActivity(intent);
    }
}
