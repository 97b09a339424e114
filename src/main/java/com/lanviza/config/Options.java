package com.lanviza.config;

/**
 * Session options parsed from the server's comma-separated options string by OptionsBuilder. The
 * parts of the SDK read the same flags under their own names.
 */
public class Options {

    boolean cpu;
    boolean memory;
    boolean network;
    boolean phoneSignal;
    boolean gps;
    boolean wifi;
    boolean appState;
    boolean shake;
    boolean logcat;
    boolean battery;
    boolean video;
    boolean videoOnlyWifi;
    boolean dataOnlyWifi;
    boolean videoFrontCamera;
    boolean recordOnBackground;
    boolean hideUserInput;
    boolean recordAudio;
    boolean verifyEmail;

    /**
     * -1 means no limit.
     */
    long sessionLengthMs = -1L;
    long screenshotIntervalMs = 1000L;
    int screenshotQuality = 70;
    float screenshotScale = 1.0f;

    private String source = "";

    Options(String source) {
        this.source = source;
    }

    public final boolean isCpuEnabled() { return cpu; }

    public final boolean isMemoryEnabled() { return memory; }

    public final boolean isNetworkTrafficEnabled() { return network; }

    public final boolean isPhoneSignalEnabled() { return phoneSignal; }
    public final boolean isPhoneStateEnabled() { return phoneSignal; }
    public final boolean recordNetwork() { return phoneSignal; }

    public final boolean isLocationEnabled() { return gps; }
    public final boolean recordLocation() { return gps; }

    public final boolean isWifiEnabled() { return wifi; }

    public final boolean isAppStateEnabled() { return appState; }
    public final boolean recordActivityState() { return appState; }

    public final boolean isFeedbackEnabled() { return shake; }
    public final boolean isShakeEnabled() { return shake; }
    public final boolean detectShake() { return shake; }
    public final boolean useShakeDialog() { return shake; }

    public final boolean isLogEnabled() { return logcat; }
    public final boolean isLogcatEnabled() { return logcat; }
    public final boolean recordLogcat() { return logcat; }
    public final boolean isLogsEnabled() { return logcat; }

    public final boolean isBatteryEnabled() { return battery; }
    public final boolean recordBattery() { return battery; }

    public final boolean isVideoEnabled() { return video; }
    public final boolean recordVideo() { return video; }
    public final boolean isScreenRecordingEnabled() { return video; }
    public final boolean isScreenshotsEnabled() { return video; }

    public final boolean isWifiOnly() { return videoOnlyWifi; }
    public final boolean recordOnlyOnWifi() { return videoOnlyWifi; }

    public final boolean isConnectionRequired() { return dataOnlyWifi; }
    public final boolean requiresConnectivity() { return dataOnlyWifi; }

    public final boolean isFrontCameraEnabled() { return videoFrontCamera; }

    public final boolean isBackgroundRecording() { return recordOnBackground; }
    public final boolean isBackgroundRecordingEnabled() { return recordOnBackground; }
    public final boolean recordInBackground() { return recordOnBackground; }

    public final boolean isSecure() { return hideUserInput; }
    public final boolean shouldHideInputs() { return hideUserInput; }

    public final boolean isRecordAudioEnabled() { return recordAudio; }
    public final boolean isAudioRecordingEnabled() { return recordAudio; }
    public final boolean recordMicrophone() { return recordAudio; }

    public final boolean isTesterVerificationEnabled() { return verifyEmail; }
    public final boolean isAccountSyncEnabled() { return verifyEmail; }
    public final boolean isEmailRequired() { return verifyEmail; }

    public final long getSessionTimeoutMs() { return sessionLengthMs; }
    public final long getMaxSessionLength() { return sessionLengthMs; }
    public final long getMaxSessionDuration() { return sessionLengthMs; }
    public final long maxSessionLength() { return sessionLengthMs; }

    public final long getScreenshotInterval() { return screenshotIntervalMs; }
    public final long screenshotInterval() { return screenshotIntervalMs; }

    public final int getScreenshotQuality() { return screenshotQuality; }
    public final int getJpegQuality() { return screenshotQuality; }

    public final float getScreenshotScale() { return screenshotScale; }
    public final float getScale() { return screenshotScale; }

    @Override
    public String toString() {
        return source;
    }
}
