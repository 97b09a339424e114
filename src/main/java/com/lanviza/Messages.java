package com.lanviza;

// The names this part reads the string table by; each value is the StringConstants/ResourceStrings member of the same meaning.
public final class Messages {

    public static final String BUILD_INFO = StringConstants.buildInfoPath;
    public static final String ERROR_LOG = StringConstants.exceptionPath;
    public static final String VERIFY_TESTER_PATH = StringConstants.VERIFY_TESTER_PATH;
    public static final String CREATE_TESTER_PATH = StringConstants.CREATE_TESTER_PATH;

    public static final String API_KEY = StringConstants.appTokenKey;
    public static final String START_TIME = StringConstants.PARAM_START_TIME;
    public static final String DEVICE_DATA = StringConstants.PARAM_DEVICE_DATA;
    public static final String INSTALLER = StringConstants.PARAM_INSTALLER;
    public static final String SDK_VERSION = StringConstants.PARAM_SDK_VERSION;
    public static final String PROTOCOL_VERSION = StringConstants.PARAM_API_VERSION;
    public static final String ACTIVITY_KEY = StringConstants.activityParam;

    public static final String EXTRA_SESSION_TOKEN = StringConstants.EXTRA_SESSION_TOKEN;
    public static final String EXTRA_TIMESTAMP = StringConstants.EXTRA_SESSION_TIME;
    public static final String EXTRA_UPLOAD_URL = StringConstants.EXTRA_SERVER_ENDPOINT;
    public static final String EXTRA_REQUIRE_EMAIL = ResourceStrings.EXTRAS_REPORTER_EMAIL_REQUIRED;
    public static final String TOS_ACCEPTED_KEY = StringConstants.TOS_ACCEPTED_KEY;

    public static final String GENERIC_ERROR = StringConstants.GENERIC_ERROR_MESSAGE;
    public static final String CONNECTION_ERROR = StringConstants.CONNECTION_ERROR_MESSAGE;
    public static final String ONE_ACCOUNT_FOUND = StringConstants.SINGLE_ACCOUNT_MESSAGE;
    public static final String SELECT_ACCOUNT_TITLE = StringConstants.SELECT_ACCOUNT_TITLE;
    public static final String ADD_ACCOUNT_LABEL = StringConstants.ADD_ACCOUNT_LABEL;
    public static final String SWITCH_ERROR = StringConstants.LAUNCH_FAILED_MESSAGE;
    public static final String FEEDBACK_SENT = StringConstants.feedbackSentMessage;
    public static final String FEEDBACK_FAILED = StringConstants.feedbackFailedMessage;
    public static final String FEEDBACK_CANCELLED = StringConstants.feedbackCancelledMessage;
    public static final String SCREENSHOT_SKIPPED = StringConstants.screenshotSkipped;
    public static final String SCREENSHOT_SENT = StringConstants.screenshotSent;
    public static final String SCREENSHOT_UPLOAD_FAILED = StringConstants.screenshotError;

}
