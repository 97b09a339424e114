/*
 * Supplies the string keys, request names, messages and other literals used across the package,
 * all as static fields. Fields whose literals go through shiftLetters are computed while the class
 * initializes, in textual order: first the textX fields, then the static block, then the plain
 * fields below it. Many names are aliases that point at one literal, so editing that literal
 * changes every alias at once. The public final fields with plain literals are compile-time
 * constants, so other classes copy their values into their own compiled code and must be rebuilt
 * when those values change.
 */
package com.lanviza;

public final class StringConstants {

    /**
     * Each textX value is produced by a method call, so it is not a compile-time constant and is
     * not copied into other classes. Reading it makes this class initialize first. Because the
     * rotation is its own inverse, passing a result back through shiftLetters returns the stored
     * literal.
     */
    public static final String textA = shiftLetters("erfbyirqVagragNpgvivgvrf");
    public static final String textB = shiftLetters("vagragPngrtbel");
    public static final String textC = shiftLetters("vagragRkgen");
    public static final String textD = shiftLetters("grfgsnvel.frffvba.nqqRiragf");
    public static final String textE = shiftLetters("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String textF = shiftLetters("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String textG = shiftLetters("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String textH = shiftLetters("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String textI = shiftLetters("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String textJ = shiftLetters("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String textK = shiftLetters("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String textL = shiftLetters("grfgsnvel.frffvba.perngrGrfgre");
    public static final String textM = shiftLetters("grfgsnvel.frffvba.irevslGrfgre");
    public static final String textN = shiftLetters("grfgsnvel.frffvba.frgHfreQngn");
    public static final String textO = shiftLetters("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String textP = shiftLetters("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
    /**
     * shiftLetters leaves the slashes, spaces and hyphen of this literal unchanged, so only its
     * letters differ from the stored form.
     */
    public static final String textQ = shiftLetters("/flfgrz/ova/ybtpng -i oevrs");
    public static final String textR = shiftLetters("ABGVPR");
    /**
     * Periods, spaces, apostrophes and question marks in these literals pass through unchanged, so
     * the sentence punctuation of each result matches the stored text.
     */
    public static final String textS = shiftLetters("Guvf ohvyq unf rkcverq.");
    public static final String textT = shiftLetters("pbz.grfgsnvel.grezfNccebirq");
    public static final String textU = shiftLetters("Fubjvat ohvyq rkcverq qvnybt");
    public static final String textV = shiftLetters("Pbhyqa'g pnyy znva npgvivgl");
    public static final String textW = shiftLetters("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");
    public static final String textX = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String textY = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String textZ = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String textAa = shiftLetters("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");
    public static final String textAb = shiftLetters("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public static final String textAc = shiftLetters("Srrqonpx frag fhpprffshyyl");
    public static final String textAd = shiftLetters("Srrqonpx qryvirel snvyrq");
    public static final String textAe = shiftLetters("Srrqonpx pnapryyrq");

    public static final String textFa = shiftLetters("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String textGa = shiftLetters("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String textHa = shiftLetters("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");
    public static final String textIa = shiftLetters("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    public static final String textJa = shiftLetters("gbxra");
    public static final String textKa = shiftLetters("fgnegGvzr");
    public static final String textLa = shiftLetters("qrivprQngn");
    public static final String textMa = shiftLetters("vafgnyyreCnpxntrAnzr");
    public static final String textNa = shiftLetters("ntragIrefvba");
    public static final String textOa = shiftLetters("irefvba");
    public static final String textPa = shiftLetters("Oynpx fperrafubg, vtabevat..");
    /**
     * The trailing space survives the rotation, which keeps any text appended to this prefix
     * separated from it.
     */
    public static final String textQa = shiftLetters("Fraqvat fperrafubg sbe npgvivgl: ");
    public static final String textRa = shiftLetters("npgvivglAnzr");
    public static final String textSa = shiftLetters("sebzNpgvivgl");
    public static final String textTa = shiftLetters("vagragGlcr");
    public static final String textUa = shiftLetters("vagragNpgvba");
    public static final String textVa = shiftLetters("erdhrfgPbqr");
    public static final String textWa = shiftLetters("Jung vf lbhe r-znvy ?");
    public static final String textXa = shiftLetters("Nqq na r-znvy");
    public static final String textYa = shiftLetters("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
    public static final String textZa = shiftLetters("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");

    public static final String textBa = shiftLetters("pbz.tbbtyr.nqf.NqIvrj");
    public static final String textBb = shiftLetters("zFhesnprUbyqre");
    public static final String textBc = shiftLetters("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String textBd = shiftLetters("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String textBe = shiftLetters("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");

    // These values are decoded but not kept
    static {
        shiftLetters("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
        shiftLetters("Hcqngr Erdhverq");
        shiftLetters("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
        shiftLetters("Rkvg");
        shiftLetters("Fubjvat hctnqr erdhverq qvnybt");
        shiftLetters("qngn:vzntr/cat;onfr64,");
        shiftLetters(".grfgsnvel.perqf");
    }

    // Request methods
    public static final String buildInfoPath = "buildInfo";
    public static final String exceptionPath = "exception";
    public static final String crashMethod = "crash";
    public static final String VERIFY_TESTER_PATH = "verifyTester";
    public static final String CREATE_TESTER_PATH = "createTester";
    public static final String AUDIO_UPLOAD_ENDPOINT = "audioUpload";

    // Request parameters
    public static final String appTokenKey = "appToken";
    /**
     * PARAM_SESSION_UUID is bound to this same literal, so both names always send the same
     * parameter name, and changing the literal renames both.
     */
    public static final String PARAM_SESSION_DATA = "token";
    public static final String PARAM_SESSION_UUID = PARAM_SESSION_DATA;
    public static final String PARAM_START_TIME = "startTime";
    /**
     * sessionStartKey, deviceDataKey and the sdkVersion aliases are bound to the constants just
     * above them. They are alternate names for the same parameter, not separate keys.
     */
    public static final String sessionStartKey = PARAM_START_TIME;
    public static final String PARAM_DEVICE_DATA = "deviceData";
    public static final String deviceDataKey = PARAM_DEVICE_DATA;
    public static final String deviceIdKey = "deviceId";
    public static final String PARAM_INSTALLER = "installer";
    public static final String PARAM_METADATA = "metadata";
    public static final String PARAM_SDK_VERSION = "sdkVersion";
    public static final String sdkVersionKey = PARAM_SDK_VERSION;
    public static final String sdkVersionParam = PARAM_SDK_VERSION;
    public static final String PARAM_API_VERSION = "apiVersion";
    /**
     * sdkTypeKey takes the "apiVersion" literal, so it and PARAM_API_VERSION always produce the
     * same parameter name.
     */
    public static final String sdkTypeKey = PARAM_API_VERSION;
    /**
     * activityParam and KEY_ACTIVITY are declared separately with equal text. Because identical
     * literals are interned, the two compare equal even with ==, but editing one does not change
     * the other.
     */
    public static final String activityParam = "activity";

    // Intent event keys
    public static final String KEY_ACTIVITY = "activity";
    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ACTION = "action";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_RESOLVED_ACTIVITIES = "resolvedActivities";

    // Intent extras and preferences
    public static final String EXTRA_SESSION_TOKEN = "com.lanviza.extra.sessionToken";
    public static final String sessionTokenKey = EXTRA_SESSION_TOKEN;
    public static final String EXTRA_SESSION_TIME = "com.lanviza.extra.sessionTime";
    public static final String extraSessionTime = EXTRA_SESSION_TIME;
    /**
     * feedbackTimestampKey shares the session-time extra name. A value stored under either name is
     * stored under both, and the later write replaces the earlier one.
     */
    public static final String feedbackTimestampKey = EXTRA_SESSION_TIME;
    public static final String EXTRA_SERVER_ENDPOINT = "com.lanviza.extra.serverEndpoint";
    public static final String feedbackUrlKey = EXTRA_SERVER_ENDPOINT;
    public static final String extraFeedbackOptions = "com.lanviza.extra.feedbackOptions";
    public static final String feedbackOptionsKey = extraFeedbackOptions;
    public static final String extraOptions = "com.lanviza.extra.options";
    public static final String extraUserData = "com.lanviza.extra.userData";
    public static final String TOS_ACCEPTED_KEY = "com.lanviza.tosAccepted";

    // Messages
    public static final String GENERIC_ERROR_MESSAGE = "Something went wrong. Please try again.";
    public static final String CONNECTION_ERROR_MESSAGE = "Cannot reach the server. Check the network connection and try again.";
    public static final String SINGLE_ACCOUNT_MESSAGE = "Single account found, using it";
    public static final String SELECT_ACCOUNT_TITLE = "Select an account";
    public static final String ADD_ACCOUNT_LABEL = "Add account";
    public static final String LAUNCH_FAILED_MESSAGE = "Could not launch the main activity";
    public static final String SHAKE_LOG_MESSAGE = "Shake detected, showing the feedback prompt";
    public static final String shakeDetectedMessage = SHAKE_LOG_MESSAGE;
    public static final String FEEDBACK_DIALOG_TITLE = "Send feedback?";
    public static final String feedbackDialogTitle = FEEDBACK_DIALOG_TITLE;
    public static final String feedbackSentMessage = "Feedback sent";
    public static final String feedbackFailedMessage = "Feedback sending failed";
    public static final String feedbackCancelledMessage = "Feedback cancelled";
    public static final String screenshotSkipped = "Blank screenshot, skipped";
    /**
     * SCREENSHOT_BLANK, SCREENSHOT_SENT, SCREENSHOT_FAILED and RESEND_FAILED_MESSAGE reuse the
     * messages declared just before them, so each pair always shows identical text.
     */
    public static final String SCREENSHOT_BLANK = screenshotSkipped;
    /**
     * The trailing space lets callers append the subject directly after this prefix.
     */
    public static final String screenshotSent = "Screenshot sent for ";
    public static final String SCREENSHOT_SENT = screenshotSent;
    public static final String screenshotError = "Could not send screenshot";
    public static final String SCREENSHOT_FAILED = screenshotError;
    public static final String RESEND_FAILED_MESSAGE = screenshotError;
    public static final String textNotRenderer = "Renderer field holds no overlay renderer";
    /**
     * The message ends with ": " so that the cleared value can be appended straight after it.
     */
    public static final String textRendererValue = "Renderer field cleared, it held: ";
    public static final String textOutOfMemory = "Out of memory while allocating the screenshot bitmap";

    // Captured view classes and fields
    public static final String classNameTextureView = "android.view.TextureView";
    public static final String classNameOverlay = "classNameOverlay";
    public static final String rendererFieldName = "renderer";
    public static final String adClassPrefix = "adClassPrefix";

    // logcat in brief format, the "D/Tag( pid): message" lines LogcatReader parses
    public static final String LOGCAT_COMMAND = "logcat -v brief";

    /**
     * These private fields are neither final nor constant expressions. Unlike the public finals,
     * their values are never copied into other classes, and code inside this class could reassign
     * them.
     */
    private static String upgradeUrlKey = "upgradeUrl";
    private static String appNameKey = "appName";
    private static String newVersionKey = "newVersion";
    private static String codeKey = "code";
    private static String failValue = "fail";
    private static String okValue = "ok";

    private static String buildExpiredAction = "com.lanviza.buildExpired";
    private static String isUpgradeMandatoryKey = "isUpgradeMandatory";

    /**
     * These option keys are lowercase and joined with hyphens, unlike the camelCase request
     * parameters above. A lookup must use the exact spelling shown.
     */
    public static final String cpuKey = "cpu";
    public static final String gpsKey = "gps";
    public static final String wifiKey = "wifi";
    public static final String logcatKey = "logcat";
    public static final String sessionLengthKey = "session-length";
    public static final String networkKey = "network";
    public static final String batteryKey = "battery";
    public static final String memoryKey = "memory";
    public static final String micKey = "mic";
    public static final String recordAudioKey = "record-audio";
    private static String anonymousValue = "anonymous";
    public static final String phoneSignalKey = "phone-signal";
    public static final String shakeKey = "shake";
    public static final String screenshotIntervalKey = "screenshot-interval";
    public static final String videoKey = "video";
    public static final String videoWifiKey = "video=wifi";
    public static final String videoQualityKey = "video-quality";
    public static final String videoOnlyWifiKey = "video-only-wifi";
    public static final String dataOnlyWifiKey = "data-only-wifi";
    public static final String videoFrontCameraKey = "video-front-camera";
    public static final String recordOnBackgroundKey = "record-on-background";
    public static final String hideUserInputKey = "hide-user-input";
    public static final String verifyEmailKey = "verify-email";
    public static final String anrKey = "anr";
    private static String stacktraceKey = "lanviza-stacktrace";

    private static String taskNameKey = "taskName";
    private static String packageNameKey = "packageName";
    private static String classNameKey = "className";
    private static String iconKey = "icon";
    private static String utimeKey = "utime";
    private static String stimeKey = "stime";
    private static String threadsKey = "threads";
    private static String stateKey = "state";

    private static String drawViewTreeErrorMessage = "Exception while drawing view tree";

    private static String recorderThreadName = "lanviza-recorder";
    private static String screenshotThreadName = "lanviza-screenshot-handler";

    /**
     * This literal is never passed through shiftLetters, so reading the field gives the characters
     * exactly as written.
     */
    private static String undecodedText = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";

    // Rotates each ASCII letter by 13 places, leaving other characters as they are
    private static String shiftLetters(String s) {
        // The capacity equals the input length because every character maps to exactly one
        // character, so the builder never has to grow.
        StringBuilder shifted = new StringBuilder(s.length());

        // The loop indexes UTF-16 code units. Both halves of a surrogate pair fall outside the
        // letter ranges, so such characters pass through intact.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters a–m move forward by 13 and n–z move back by 13, which keeps each result
            // inside its own 26-letter case range. For example, 'b' (98) becomes 'o' (111) and 'o'
            // becomes 'b', which is why applying the method twice restores the input. Digits,
            // punctuation and non-ASCII letters match none of the four branches and are left as
            // they are.
            if (c >= 'a' && c <= 'm')
                c += 13;
            else if (c >= 'A' && c <= 'M')
                c += 13;
            else if (c >= 'n' && c <= 'z')
                c -= 13;
            else if (c >= 'N' && c <= 'Z')
                c -= 13;
            shifted.append(c);
        }

        // An empty input returns an empty string. A null input throws NullPointerException at the
        // first call to s.length().
        return shifted.toString();
    }

}
