/*
 * Supplies the text constants the package shares: public finals built by rot13 in the static
 * block, private plain literals, and aliases of StringConstants fields. Class initialization runs
 * the field initializers and the static block in the order written, so the literal and alias
 * fields are set before the block runs, and each rotated final is assigned once inside it. rot13
 * is the only method and is called only from that block, where it maps each stored literal to its
 * field's value. Several public aliases read the same StringConstants field, so two names can hold
 * the same text.
 */
package com.lanviza;

/**
 * Text constants used across the package. The rotated values are turned back into readable text
 * once, when this class is loaded.
 */
public final class ResourceStrings {
    private static String cachedAf;
    /**
     * These are public static final but assigned at run time, so they are not compile-time
     * constants. Other classes read them from this class, and the compiler does not copy the
     * values into them. The first read runs the static block.
     */
    public static final String strA;
    public static final String strB;
    public static final String strC;
    public static final String strD;
    public static final String strE;
    public static final String strF;
    public static final String strG;
    public static final String strH;
    public static final String strI;
    public static final String strJ;
    public static final String strK;
    public static final String strL;
    public static final String strM;
    public static final String strN;
    public static final String strO;
    public static final String strP;
    public static final String strQ;
    public static final String strR;
    public static final String strS;
    private static String cachedAg;
    private static String cachedAh;
    private static String cachedAi;
    /**
     * Plain literal stored as written, without rotation.
     */
    private static String buildExpiredAction = "com.lanviza.buildExpired";
    public static final String strT;
    /**
     * This value is stored as written and is never passed through rot13. Any reader gets the
     * rotated text.
     */
    private static String cachedAk = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
    public static final String strU;
    private static String cachedAl;
    public static final String strV;
    public static final String strW;
    public static final String strX;
    public static final String strY;
    public static final String strZ;
    public static final String strUpA;
    public static final String strUpB;
    public static final String strUpC;
    public static final String strUpD;
    public static final String strUpE;
    public static final String strUpF;
    public static final String strUpG;
    public static final String strUpH;
    public static final String strUpI;
    public static final String strUpJ;
    public static final String strUpK;
    public static final String strUpL;
    public static final String strUpM;
    public static final String strUpN;
    public static final String strUpO;
    public static final String strUpP;
    public static final String strUpQ;
    public static final String strUpR;
    public static final String strUpS;
    public static final String strUpT;
    public static final String strUpU;
    public static final String strUpV;
    private static String cachedAm;
    public static final String strUpW;
    public static final String strUpX;
    private static String cachedAn;
    public static final String strUpY;
    public static final String strUpZ;
    /**
     * Plain literal keys and thread names are kept as written and are not rotated.
     */
    private static String viewTreeErrorMessage = "Exception while drawing view tree";
    private static String taskNameKey = "taskName";
    private static String packageNameKey = "packageName";
    private static String classNameKey = "className";
    private static String iconKey = "icon";
    private static String utimeKey = "utime";
    private static String stimeKey = "stime";
    private static String threadsKey = "threads";
    private static String stateKey = "state";
    private static String recorderThreadName = "lanviza-recorder";
    private static String screenshotThreadName = "lanviza-screenshot-handler";
    public static final String strAa;
    public static final String strAb;
    public static final String strAc;
    public static final String strAd;
    public static final String strAe;
    private static String upgradeUrlKey = "upgradeUrl";
    private static String appNameKey = "appName";
    private static String newVersionKey = "newVersion";
    private static String codeKey = "code";
    private static String failKey = "fail";
    private static String cpuKey = "cpu";
    private static String gpsKey = "gps";
    private static String wifiKey = "wifi";
    private static String logcatKey = "logcat";
    private static String sessionLengthKey = "session-length";
    private static String networkKey = "network";
    private static String batteryKey = "battery";
    private static String memoryKey = "memory";
    private static String micKey = "mic";
    private static String recordAudioKey = "record-audio";
    private static String anonymousKey = "anonymous";
    private static String phoneSignalKey = "phone-signal";
    private static String shakeKey = "shake";
    private static String screenshotIntervalKey = "screenshot-interval";
    private static String videoKey = "video";
    private static String videoWifiKey = "video=wifi";
    private static String videoQualityKey = "video-quality";
    private static String videoOnlyWifiKey = "video-only-wifi";
    private static String dataOnlyWifiKey = "data-only-wifi";
    private static String videoFrontCameraKey = "video-front-camera";
    private static String hideUserInputKey = "hide-user-input";
    private static String recordOnBackgroundKey = "record-on-background";
    private static String verifyEmailKey = "verify-email";
    private static String anrKey = "anr";
    private static String stacktraceThreadName = "lanviza-stacktrace";

    // Request methods
    public static final String METHOD_START_SESSION = "startSession";
    public static final String METHOD_RESUME_SESSION = "resumeSession";
    public static final String METHOD_UPLOAD_EVENTS = "uploadEvents";
    public static final String METHOD_CHECKPOINT = "checkpoint";
    public static final String METHOD_FIRE_AND_FORGET = "fireAndForget";
    public static final String METHOD_UPLOAD_IMAGE = "uploadImage";
    public static final String METHOD_USER_DATA = "userData";
    public static final String METHOD_DEVICE_INFO = "deviceInfo";
    public static final String METHOD_FEEDBACK = "feedback";
    public static final String METHOD_LOGS = "logs";
    public static final String METHOD_SCREEN = "screen";
    public static final String METHOD_TOUCHES = "touches";
    public static final String METHOD_PING = "ping";
    /**
     * The value comes from StringConstants. Whether this field is a compile-time constant depends
     * on how that field is declared; if it is not one, the value is read when this class
     * initializes.
     */
    public static final String CRASH_METHOD = StringConstants.crashMethod;
    public static final String HASHED_EMAILS_ENDPOINT = StringConstants.VERIFY_TESTER_PATH;
    public static final String TESTER_TOKEN_ENDPOINT = StringConstants.CREATE_TESTER_PATH;

    // Request parameters, the same keys as StringConstants
    public static final String PARAM_SESSION_KEY = StringConstants.PARAM_SESSION_DATA;
    public static final String testerKey = StringConstants.PARAM_SESSION_DATA;
    /**
     * PARAM_START_TIME and timestampKey are another pair with one source, as are the SDK version
     * pair and the API version pair below.
     */
    public static final String PARAM_START_TIME = StringConstants.PARAM_START_TIME;
    public static final String timestampKey = StringConstants.PARAM_START_TIME;
    public static final String deviceInfoKey = StringConstants.PARAM_DEVICE_DATA;
    public static final String installerKey = StringConstants.PARAM_INSTALLER;
    /**
     * PARAM_SESSION_JSON takes the metadata parameter from StringConstants, so match server keys
     * against that source field rather than against this name.
     */
    public static final String PARAM_SESSION_JSON = StringConstants.PARAM_METADATA;
    public static final String PARAM_SDK_VERSION = StringConstants.PARAM_SDK_VERSION;
    public static final String sdkVersionKey = StringConstants.PARAM_SDK_VERSION;
    /**
     * PARAM_PROTOCOL_VERSION and platformKey both hold the API version key, whatever their names
     * suggest.
     */
    public static final String PARAM_PROTOCOL_VERSION = StringConstants.PARAM_API_VERSION;
    public static final String platformKey = StringConstants.PARAM_API_VERSION;
    public static final String ACTIVITY_KEY = StringConstants.activityParam;

    // Intent extras and preferences
    public static final String EXTRA_SESSION_ID = StringConstants.EXTRA_SESSION_TOKEN;
    public static final String EXTRAS_SESSION_TOKEN = StringConstants.EXTRA_SESSION_TOKEN;
    public static final String EXTRA_FEEDBACK_TIME = StringConstants.EXTRA_SESSION_TIME;
    public static final String EXTRAS_TIMESTAMP = StringConstants.EXTRA_SESSION_TIME;
    public static final String EXTRAS_APIBASE = StringConstants.EXTRA_SERVER_ENDPOINT;
    public static final String EXTRA_FEEDBACK_OPTIONS = StringConstants.extraFeedbackOptions;
    /**
     * These two extras are literals kept here rather than taken from StringConstants, so editing
     * them changes only this class's value and the copies compiled into classes that read them.
     */
    public static final String EXTRA_SESSION_URL = "com.lanviza.extra.sessionUrl";
    public static final String EXTRAS_REPORTER_EMAIL_REQUIRED = "com.lanviza.extra.reporterEmailRequired";
    public static final String TOS_ACCEPTED_KEY = StringConstants.TOS_ACCEPTED_KEY;

    // Messages, the same texts as StringConstants
    public static final String RECONNECTED_OFFLINE = StringConstants.GENERIC_ERROR_MESSAGE;
    public static final String NOT_CONNECTED = StringConstants.CONNECTION_ERROR_MESSAGE;
    public static final String SINGLE_ACCOUNT_MESSAGE = StringConstants.SINGLE_ACCOUNT_MESSAGE;
    public static final String ACCOUNT_PICKER_TITLE = StringConstants.SELECT_ACCOUNT_TITLE;
    public static final String ADD_ACCOUNT_LABEL = StringConstants.ADD_ACCOUNT_LABEL;
    public static final String SWITCH_ERROR_MESSAGE = StringConstants.LAUNCH_FAILED_MESSAGE;
    /**
     * SHAKE_LOG_MESSAGE and promptShownMessage share one source, and so do SHAKE_DIALOG_TITLE and
     * promptTitle.
     */
    public static final String SHAKE_LOG_MESSAGE = StringConstants.SHAKE_LOG_MESSAGE;
    public static final String promptShownMessage = StringConstants.SHAKE_LOG_MESSAGE;
    public static final String SHAKE_DIALOG_TITLE = StringConstants.FEEDBACK_DIALOG_TITLE;
    public static final String promptTitle = StringConstants.FEEDBACK_DIALOG_TITLE;
    public static final String SENT = StringConstants.feedbackSentMessage;
    public static final String SEND_FAILED = StringConstants.feedbackFailedMessage;
    public static final String CANCELED = StringConstants.feedbackCancelledMessage;
    public static final String SCREENSHOT_SKIPPED = StringConstants.screenshotSkipped;
    public static final String SCREENSHOT_SENT = StringConstants.screenshotSent;
    public static final String SCREENSHOT_FAILED = StringConstants.screenshotError;
    /**
     * These three messages take the renderer and out-of-memory texts from StringConstants, under
     * names that speak of holders and bitmap allocation.
     */
    public static final String HOLDER_MISMATCH_MESSAGE = StringConstants.textNotRenderer;
    public static final String HOLDER_CLEARED_MESSAGE = StringConstants.textRendererValue;
    public static final String BITMAP_ALLOCATION_FAILED_MESSAGE = StringConstants.textOutOfMemory;

    // Captured view classes and fields
    public static final String COVERED_SURFACE_CLASS = StringConstants.classNameTextureView;
    public static final String HOLDER_SURFACE_CLASS = StringConstants.classNameOverlay;
    public static final String HOLDER_FIELD = StringConstants.rendererFieldName;
    public static final String MARKED_VIEW_CLASS = StringConstants.adClassPrefix;

    static {
        rot13("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
        // Each field holds rot13 of its literal, not the literal itself, so any edit must be
        // written here in rotated form. Text with no ASCII letters comes out the same.
        strA = rot13("erfbyirqVagragNpgvivgvrf");
        strB = rot13("vagragPngrtbel");
        strC = rot13("vagragRkgen");
        strD = rot13("grfgsnvel.frffvba.nqqRiragf");
        strE = rot13("grfgsnvel.frffvba.nqqFperrafubg");
        strF = rot13("grfgsnvel.frffvba.nqqOhvyqVasb");
        strG = rot13("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
        strH = rot13("grfgsnvel.frffvba.nqqPenfuErcbeg");
        strI = rot13("grfgsnvel.frffvba.nqqHfreSrrqonpx");
        strJ = rot13("grfgsnvel.frffvba.fgnegFrffvba");
        strK = rot13("grfgsnvel.frffvba.erfhzrFrffvba");
        strL = rot13("grfgsnvel.frffvba.perngrGrfgre");
        strM = rot13("grfgsnvel.frffvba.irevslGrfgre");
        strN = rot13("grfgsnvel.frffvba.frgHfreQngn");
        strO = rot13("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
        strP = rot13("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");
        strQ = rot13("/flfgrz/ova/ybtpng -i oevrs");
        strR = rot13("ABGVPR");
        strS = rot13("Guvf ohvyq unf rkcverq.");
        rot13("Hcqngr Erdhverq");
        rot13("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
        rot13("Rkvg");
        strT = rot13("pbz.grfgsnvel.grezfNccebirq");
        strU = rot13("Fubjvat ohvyq rkcverq qvnybt");
        rot13("Fubjvat hctnqr erdhverq qvnybt");
        strV = rot13("Pbhyqa'g pnyy znva npgvivgl");
        strW = rot13("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");
        strX = rot13("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
        strY = rot13("pbz.grfgsnvel.vagrag.rkgen.vfNabalzbhf");
        strZ = rot13("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
        strUpA = rot13("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");
        strUpB = rot13("Fubjvat Cebivqr-Srrqonpx qvnybt");
        strUpC = rot13("Srrqonpx frag fhpprffshyyl");
        strUpD = rot13("Srrqonpx qryvirel snvyrq");
        strUpE = rot13("Srrqonpx pnapryyrq");
        strUpF = rot13("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
        strUpG = rot13("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
        strUpH = rot13("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");
        strUpI = rot13("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
        strUpJ = rot13("gbxra");
        strUpK = rot13("fgnegGvzr");
        strUpL = rot13("qrivprQngn");
        strUpM = rot13("vafgnyyreCnpxntrAnzr");
        strUpN = rot13("ntragIrefvba");
        strUpO = rot13("irefvba");
        strUpP = rot13("Oynpx fperrafubg, vtabevat..");
        strUpQ = rot13("Fraqvat fperrafubg sbe npgvivgl: ");
        strUpR = rot13("npgvivglAnzr");
        strUpS = rot13("sebzNpgvivgl");
        strUpT = rot13("vagragGlcr");
        strUpU = rot13("vagragNpgvba");
        strUpV = rot13("erdhrfgPbqr");
        rot13("qngn:vzntr/cat;onfr64,");
        strUpW = rot13("Jung vf lbhe r-znvy ?");
        strUpX = rot13("Nqq na r-znvy");
        rot13(".grfgsnvel.perqf");
        strUpY = rot13("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
        strUpZ = rot13("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");
        strAa = rot13("pbz.tbbtyr.nqf.NqIvrj");
        strAb = rot13("zFhesnprUbyqre");
        strAc = rot13("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
        strAd = rot13("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
        strAe = rot13("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");
    }

    /**
     * Rotates ASCII letters by 13 places and keeps the case. Digits, spaces, punctuation and
     * non-ASCII characters pass through unchanged. Applying it twice returns the input, and an
     * empty string gives an empty string. A null argument throws NullPointerException at
     * s.length().
     */
    private static String rot13(String s) {
        // The capacity is set to the input length because every input char yields exactly one
        // output char, so the builder never has to grow.
        StringBuilder sb = new StringBuilder(s.length());

        // The loop walks UTF-16 char units. A character outside the basic plane arrives as two
        // surrogate chars, and both fall outside the letter ranges, so the pair is copied intact.
        for (int i = 0; i < s.length(); i++) {
            // ch is a local copy. The compound += and -= below narrow back to char implicitly, so
            // no cast is needed, and the source string is left unchanged.
            char ch = s.charAt(i);
                    // For example, 'a' becomes 'n' and 'N' becomes 'A'. The a–m and n–z ranges are
                    // each shifted back into the other, so the result always stays a letter.
                    if ((ch >= 'a') && (ch <= 'm'))
                        ch += 13;
                else if ((ch >= 'A') && (ch <= 'M'))
                        ch += 13;
                else if ((ch >= 'n') && (ch <= 'z'))
                        ch -= 13;
                else if ((ch >= 'N') && (ch <= 'Z'))
                        ch -= 13;
            // Unchanged characters are appended too. This keeps the output the same length as the
            // input, with each position aligned to its input character.
            sb.append(ch);
        }
        // A new String is built on each call. The static block calls this once per literal, so the
        // cost is paid only when the class loads.
        return sb.toString();
    }
}
