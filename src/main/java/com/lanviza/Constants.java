package com.lanviza;

// The names this part reads the string table by; each value is the StringConstants/ResourceStrings member of the same meaning.
public final class Constants {

    public static final String LOGCAT_COMMAND = StringConstants.LOGCAT_COMMAND;
    public static final String AUDIO_ENDPOINT = StringConstants.AUDIO_UPLOAD_ENDPOINT;

    public static final String TOKEN = StringConstants.PARAM_SESSION_DATA;
    public static final String PARAM_SESSION_ID = StringConstants.PARAM_SESSION_DATA;
    public static final String START_TIME = StringConstants.PARAM_START_TIME;
    public static final String PARAM_DEVICE_DATA = StringConstants.PARAM_DEVICE_DATA;
    public static final String PARAM_INSTALLER = StringConstants.PARAM_INSTALLER;
    public static final String METADATA = StringConstants.PARAM_METADATA;
    public static final String SDK_VERSION = StringConstants.PARAM_SDK_VERSION;
    public static final String PROTOCOL_VERSION = StringConstants.PARAM_API_VERSION;
    public static final String SCREENSHOT_PATH_KEY = StringConstants.activityParam;

    public static final String EXTRA_SESSION_ID = StringConstants.EXTRA_SESSION_TOKEN;
    public static final String EXTRA_SESSION_TOKEN = StringConstants.EXTRA_SESSION_TOKEN;
    public static final String SESSION_TOKEN = StringConstants.EXTRA_SESSION_TOKEN;
    public static final String EXTRA_ELAPSED_SECONDS = StringConstants.EXTRA_SESSION_TIME;
    public static final String EXTRA_TIMESTAMP = StringConstants.EXTRA_SESSION_TIME;
    public static final String FEEDBACK_TIMESTAMP = StringConstants.EXTRA_SESSION_TIME;
    public static final String EXTRA_FEEDBACK_URL = StringConstants.EXTRA_SERVER_ENDPOINT;
    public static final String FEEDBACK_URL = StringConstants.EXTRA_SERVER_ENDPOINT;
    public static final String FEEDBACK_OPTIONS = StringConstants.extraFeedbackOptions;
    public static final String EXTRA_EMAIL_REQUIRED = ResourceStrings.EXTRAS_REPORTER_EMAIL_REQUIRED;
    public static final String EXTRA_APP_TOKEN = "com.lanviza.extra.appToken";
    public static final String EXTRA_API_KEY = "com.lanviza.extra.apiKey";
    public static final String SCREEN_NAME = "com.lanviza.extra.screenName";

    public static final String ACTIVITY_NAME = StringConstants.KEY_ACTIVITY;
    public static final String REQUEST_CODE = StringConstants.KEY_REQUEST_CODE;
    public static final String INTENT_TYPE = StringConstants.KEY_TYPE;
    public static final String INTENT_ACTION = StringConstants.KEY_ACTION;
    public static final String CATEGORIES = StringConstants.KEY_CATEGORIES;
    public static final String EXTRAS = StringConstants.KEY_EXTRAS;
    public static final String RESOLVED_ACTIVITIES = StringConstants.KEY_RESOLVED_ACTIVITIES;
    public static final String SESSION_DURATION = StringConstants.EXTRA_SESSION_TIME;
    public static final String SERVER_ENDPOINT = StringConstants.EXTRA_SERVER_ENDPOINT;
    public static final String RESEND_FAILED = StringConstants.RESEND_FAILED_MESSAGE;

    public static final String ERROR_MESSAGE = StringConstants.GENERIC_ERROR_MESSAGE;
    public static final String CONNECTION_ERROR_MESSAGE = StringConstants.CONNECTION_ERROR_MESSAGE;
    public static final String FEEDBACK_PROMPT_LOG = StringConstants.SHAKE_LOG_MESSAGE;
    public static final String FEEDBACK_PROMPT_TITLE = StringConstants.FEEDBACK_DIALOG_TITLE;
    public static final String FEEDBACK_SENT = StringConstants.feedbackSentMessage;
    public static final String LOG_FEEDBACK_SENT = StringConstants.feedbackSentMessage;
    public static final String FEEDBACK_FAILED = StringConstants.feedbackFailedMessage;
    public static final String LOG_FEEDBACK_FAILED = StringConstants.feedbackFailedMessage;
    public static final String FEEDBACK_CANCELLED = StringConstants.feedbackCancelledMessage;
    public static final String LOG_FEEDBACK_CANCELLED = StringConstants.feedbackCancelledMessage;
    public static final String SCREENSHOT_BLANK_MESSAGE = StringConstants.screenshotSkipped;
    public static final String SCREENSHOT_SENT_MESSAGE = StringConstants.screenshotSent;
    public static final String SCREENSHOT_ERROR_MESSAGE = StringConstants.screenshotError;

}
