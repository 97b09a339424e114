package com.lanviza.config;

import android.content.Context;

import com.lanviza.StringConstants;

/**
 * Parses the server's options, one token each, "name" or "name=value"; an unknown token is
 * ignored. The session length and screenshot interval are given in seconds, the video quality as
 * high, medium or low.
 */
public class OptionsBuilder {

    public OptionsBuilder() {
    }

    public OptionsBuilder(Context context) {
    }

    public final Options build(String[] tokens) {
        return parse(tokens);
    }

    public final Options parse(String[] tokens) {
        Options options = new Options(String.join(",", tokens));

        for (String token : tokens) {
            String name = token.trim();
            String value = null;
            int eq = name.indexOf('=');
            if (eq >= 0) {
                value = name.substring(eq + 1).trim();
                name = name.substring(0, eq).trim();
            }

            try {
                if (name.equals(StringConstants.cpuKey)) options.cpu = true;
                else if (name.equals(StringConstants.memoryKey)) options.memory = true;
                else if (name.equals(StringConstants.networkKey)) options.network = true;
                else if (name.equals(StringConstants.phoneSignalKey)) options.phoneSignal = true;
                else if (name.equals(StringConstants.gpsKey)) options.gps = true;
                else if (name.equals(StringConstants.wifiKey)) options.wifi = true;
                else if (name.equals(StringConstants.anrKey)) options.appState = true;
                else if (name.equals(StringConstants.shakeKey)) options.shake = true;
                else if (name.equals(StringConstants.logcatKey)) options.logcat = true;
                else if (name.equals(StringConstants.batteryKey)) options.battery = true;
                else if (token.trim().equals(StringConstants.videoWifiKey)) { options.video = true; options.videoOnlyWifi = true; }
                else if (name.equals(StringConstants.videoKey)) options.video = true;
                else if (name.equals(StringConstants.videoOnlyWifiKey)) options.videoOnlyWifi = true;
                else if (name.equals(StringConstants.dataOnlyWifiKey)) options.dataOnlyWifi = true;
                else if (name.equals(StringConstants.videoFrontCameraKey)) options.videoFrontCamera = true;
                else if (name.equals(StringConstants.recordOnBackgroundKey)) options.recordOnBackground = true;
                else if (name.equals(StringConstants.hideUserInputKey)) options.hideUserInput = true;
                else if (name.equals(StringConstants.verifyEmailKey)) options.verifyEmail = true;
                else if (name.equals(StringConstants.micKey) || name.equals(StringConstants.recordAudioKey)) options.recordAudio = true;
                else if (name.equals(StringConstants.sessionLengthKey) && value != null) options.sessionLengthMs = (long) (Double.parseDouble(value) * 1000);
                else if (name.equals(StringConstants.screenshotIntervalKey) && value != null) options.screenshotIntervalMs = (long) (Double.parseDouble(value) * 1000);
                else if (name.equals(StringConstants.videoQualityKey) && value != null) {
                    if (value.equals("low")) { options.screenshotQuality = 30; options.screenshotScale = 0.5f; }
                    else if (value.equals("medium")) { options.screenshotQuality = 50; options.screenshotScale = 0.75f; }
                }
            } catch (NumberFormatException e) {
                // a malformed number keeps the default
            }
        }

        return options;
    }
}
