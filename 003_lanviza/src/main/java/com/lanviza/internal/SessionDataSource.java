package com.lanviza.internal;

import org.json.JSONObject;

import com.lanviza.DialogHelper;
import com.lanviza.SessionStore;
import com.lanviza.device.DeviceUtils;
import com.lanviza.lifecycle.SdkContext;

/**
 * Exposes the Bootstrap singleton's state through SdkContext.
 */
final class SessionDataSource implements SdkContext {

    @Override
    public final boolean isEnabled() {
        return DeviceUtils.isSupported();
    }

    @Override
    public final SessionStore getSessionAsset2() {
        return Bootstrap.getInstance().getSessionAsset();
    }

    @Override
    public final DialogHelper getSession2() {
        return Bootstrap.getInstance().getSession();
    }

    @Override
    public final String getServerUrl() {
        return Bootstrap.getInstance().serverUrl;
    }

    @Override
    public final JSONObject getDeviceData2() {
        return Bootstrap.getInstance().getDeviceData();
    }

    @Override
    public final boolean isSessionActive() {

        if (Bootstrap.getInstance().getSession() == null)
            return false;

        // -1 means the session length is unlimited
        if (Bootstrap.settings.getMaxSessionDuration() != -1 &&
            System.currentTimeMillis() > Bootstrap.sessionStartTime + Bootstrap.settings.getMaxSessionDuration())
            return false;

        return true;
    }

    @Override
    public final long getSessionStartTime() {
        return Bootstrap.sessionStartTime;
    }
}
