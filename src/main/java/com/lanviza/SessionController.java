/*
 * Drives one recording session. The constructor wires an event queue to a base API client, sends
 * stored crash reports and gathers system services. sendSessionInfo posts device data to start a
 * session, and handleServerResponse turns a successful reply into parsed options, a session token,
 * a per-session endpoint and sender, and then installs recorders and timers. Collectors, log
 * readers, battery receivers and the screenshot task all write into the shared eventQueue, which
 * timers and state changes flush. Recording resumes only when both the manual and background pause
 * flags are clear, and the static correlation id can be set only once.
 */
package com.lanviza;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lanviza.capture.AppInfo;
import com.lanviza.capture.ScreenshotTask;
import com.lanviza.capture.WillNotDrawRestorer;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsBuilder;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReportStore;
import com.lanviza.crash.EventHub;
import com.lanviza.upload.EventManager;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.lifecycle.ActivityTracker2;
import com.lanviza.session.SessionInfo;
import com.lanviza.log.LogFileReader;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogReader;
import com.lanviza.log.LogcatReader;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.collector.MemoryMonitor;
import com.lanviza.collector.HeapMonitor;
import com.lanviza.collector.AppStateMonitor;
import com.lanviza.collector.LocationCollector;
import com.lanviza.collector.CpuMonitor;
import com.lanviza.collector.OperatorMonitor;
import com.lanviza.collector.SignalMonitor;
import com.lanviza.collector.CollectorScheduler;
import com.lanviza.collector.ActivityTaskCollector;
import com.lanviza.collector.TrafficMonitor;
import com.lanviza.collector.WifiMonitor;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.WindowCallbackWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session Controller
 * Responsible for device information, event logging and common tasks.
 */
public final class SessionController implements CrashListener {

    // TAG for some important log messages
    private static final String TAG = "TESTFAIRYSDK";

    private static final String DEFAULT_ENDPOINT = "https://api.service.example/services/";

    /**
     * Public, static and mutable. The constructor reads it when building apiClient, so a new value
     * only affects instances created afterwards. handleServerResponse also passes it to
     * SessionConfig, and the failure log reports it.
     */
    public static String endpoint = DEFAULT_ENDPOINT;
    /**
     * Maps each context to the battery receiver registered on it. The key check in
     * registerBatteryReceiver prevents a second receiver on the same context, and weak keys let a
     * context that is no longer referenced drop out of the map.
     */
    WeakHashMap batteryReceivers = new WeakHashMap();
    /**
     * Static, so it is shared by every instance. setCorrelationId or setIdentity fills it once,
     * and it stays fixed after that.
     */
    private static String correlationId = null;
    /**
     * Only setIdentity stores it. sendUserData later replaces it with a filtered copy.
     */
    private static Map correlationIdentity = null;
    /**
     * Set before the request is built, so sendUserData posts at most once per instance, even when
     * that attempt throws.
     */
    private boolean dataSent = false;
    /**
     * Log lines with this tag carry a view id to hide from screenshots rather than log text;
     * onLogLine handles them first.
     */
    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
    private static final String CHECKPOINT_TAG = "lanviza-checkpoint";
    /**
     * These four tags mark native-library output, which onLogLine drops before the user filter
     * runs.
     */
    private static final String LIBC_TAG = "libc";
    private static final String DALVIKVM_TAG = "dalvikvm";
    private static final String MEMMALLOC_TAG = "memmalloc";
    private static final String NATIVE_CRYPTO_TAG = "NativeCrypto";
    private static final String TAG_KEY = "tag";
    private static final String LEVEL_KEY = "level";
    private static final String TEXT_KEY = "text";
    /**
     * Optional. While it is null, every line that survives the built-in tag checks is queued.
     */
    private LanviZa.LogEventFilter logEventFilter = null;
    /**
     * Filled from the server reply's sessionUrl field, and stays null if the reply has none.
     */
    private String sessionUrl;

    /**
     * Static, so a view can be hidden from screenshots before any session exists; the work is
     * delegated to ScreenshotTask.
     */
    static void secureView(View view) {
        ScreenshotTask.ignoreView(view);
    }

    public void setLogEventFilter(LanviZa.LogEventFilter eventFilter) {
        this.logEventFilter = eventFilter;
    }

    /**
     * installHooks schedules this every 60000 ms. Each run adds a type-0 event and then flushes,
     * so the server receives at least one event per minute even when nothing else happened.
     */
    final class PeriodicFlushTask extends TimerTask {
        private PeriodicFlushTask() {
        }

        @Override
        public void run() {
            if (eventQueue != null) {
                eventQueue.add(new Event(0));
                eventQueue.flush();
            }
        }
    }

    /**
     * Scheduled once, 5000 ms after installHooks, to register this controller with EventHub again
     * after the registration done in the constructor.
     */
    final class PeriodicCheckTask extends TimerTask {
        private PeriodicCheckTask() {
        }

        @Override
        public void run() {
            EventHub.register(SessionController.this);
        }
    }

    /**
     * Ends recording once the session is longer than the configured limit.
     */
    final class SessionTimeoutTask extends TimerTask {
        private SessionTimeoutTask() {
        }

        @Override
        public void run() {
            // The limit is logged with Math.floor applied to the value from getMaxSessionLength.
            logVerbose("Session is longer than limit of " + Math.floor(sessionConfig.getMaxSessionLength()) + " seconds");

            HashMap eventPayload = new HashMap(2);
            eventPayload.put("type", 2);

            // Queues a type-16 event with payload type 2 before the collectors stop, so it is part
            // of the final batch.
            Event saveAndStopEvent = new Event(16, eventPayload);
            eventQueue.add(saveAndStopEvent);
            // One last synchronous scheduler run takes a final sample. shutdown, flush and disable
            // follow in that order, so those samples reach the queue and are flushed before the
            // queue is disabled.
            recorderScheduler.run();

            recorderScheduler.shutdown();
            eventQueue.flush();
            eventQueue.disable(true);
        }
    }

    /**
     * Wall-clock time at construction. It is the session start for the timeout check, for feedback
     * timestamps (as an offset) and for error-log reports.
     */
    private final long startTimeMillis;
    private final Context context;
    private AccountManager accountManager;
    private final PackageManager packageManager;
    private final ActivityManager activityManager;
    private final TelephonyManager telephonyManager;
    private final SensorManager sensorManager;
    /**
     * Null until installHooks runs with logs enabled. onLogReaderFailed may replace a file reader
     * with a logcat reader.
     */
    LogReader logSource;
    private final CollectorScheduler recorderScheduler;
    private final LocationCollector locationRecorder;
    /**
     * Created in the constructor, but installHooks schedules it only when the max session length
     * is not -1.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final SessionTimeoutTask sessionTimeoutTask;
    /**
     * Null until a successful server reply. Several methods treat null as "no session yet":
     * getSessionToken returns a single space, sendUserData returns early and reportThrowable falls
     * back to the error-log endpoint.
     */
    private KeyValue session;
    /**
     * Stays null unless screenshots are enabled; every pause and resume path checks for null
     * first.
     */
    private ScreenshotTask uploadTask;
    private ActivityTracker2 lifecycleTracker;
    private final CrashReportStore crashReporter;
    private final String apiKey;
    private final ApiClient apiClient;
    /**
     * Client for the endpoint named in the server reply. After handleServerResponse the queue
     * sends through it, while feedback, user data, build info and error logs still go through
     * apiClient.
     */
    private ApiClient apiClientWithSession;
    /**
     * Changed only on transitions, driven by screenshot upload results; it starts as true.
     */
    boolean networkAvailable = true;
    /**
     * appPaused follows the app's background state, and manualPaused follows pauseRecording and
     * resumeRecording. resumeIfNotPaused needs both to be false.
     */
    boolean appPaused = false;
    private boolean manualPaused = false;

    /**
     * Null until the server reply carries options. updateLocation and onAppBackgrounded check for
     * null before reading it.
     */
    Options sessionConfig;
    public SessionConfig sessionSettings;
    /**
     * Every collector, listener and typed event writes into this single queue. It is created in
     * the constructor before anything else can add to it.
     */
    final EventManager eventQueue;
    final TrafficMonitor trafficMonitor;

    /**
     * A live view of controller state handed to collectors, ScreenshotTask and FeedbackManager.
     * Each getter reads the current field, so results change as the session progresses.
     */
    private final SessionInfo sessionState = new SessionInfo() {

        @Override
        public boolean isDebugged() {
            // Reports whether this controller is currently registered with EventHub.
            return EventHub.isRegistered();
        }

        @Override
        public SessionConfig getSessionStore() {
            return sessionSettings;
        }

        @Override
        public KeyValue getSessionConfig() {
            return session;
        }

        @Override
        public String getFilesDirPath() {
            // getFilesDir can return null, and the result is then a null path rather than an
            // exception.
            final File filesDir = context.getFilesDir();
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public JSONObject getDeviceData() {
            return buildDeviceInfo();
        }

        @Override
        public boolean isSessionActive() {
            // True only with a session and either no limit (-1) or a current time not past start
            // plus limit. With start 1000 and limit 5000, it is true up to and including 6000, and
            // false at 6001.
            return session != null &&
                    (sessionConfig.getMaxSessionLength() == -1 || System.currentTimeMillis() <= (startTimeMillis + sessionConfig.getMaxSessionLength()));
        }

        @Override
        public long getSessionStartTime() {
            return startTimeMillis;
        }

        @Override
        public String getSessionUrl() {
            return sessionUrl;
        }

        @Override
        public String getCorrelationId() {
            return correlationId;
        }

        @Override
        public String getUserEmail() {
            // Assumes the stored "email" value is a String; it returns null when no identity has
            // been set.
            return correlationIdentity == null ? null : (String) correlationIdentity.get("email");
        }
    };
    private final LogListener logListener = new LogListener() {

        @Override
        public void onLogLine(String level, String tag, String logLine) {
            try {
                if (SECURE_VIEW_ID_TAG.equals(tag)) {
                    // Here, the log line is id of "secure" view. We should ignore it
                    final Integer viewId = Integer.valueOf(logLine);
                    ScreenshotTask.ignoreId(viewId);
                    return;
                }

                // ignore logs from native libs
                if (tag.equals(DALVIKVM_TAG) ||
                        tag.equals(LIBC_TAG) ||
                        tag.equals(MEMMALLOC_TAG) ||
                        tag.equals(NATIVE_CRYPTO_TAG)) {
                    return;
                }

                // The user filter sees only lines that passed the built-in tag checks; returning
                // false drops the line.
                if (null != logEventFilter && !logEventFilter.accept(level, tag, logLine)) {
                    return;
                }

                // Each accepted line becomes one type-1 event carrying its level, tag and text.
                Map<String, String> logEventData = new HashMap<String, String>(4);
                logEventData.put(LEVEL_KEY, level);
                logEventData.put(TAG_KEY, tag);
                logEventData.put(TEXT_KEY, logLine);
                final Event logEvent = new Event(1, logEventData);
                eventQueue.add(logEvent);

            } catch (Exception ignored) {
                // the log line is dropped
            } catch (OutOfMemoryError ignored) {
                // the log line is dropped
            }
        }

        @Override
        public void onLogReaderFailed() {
            // Falls back once from the file reader to logcat. Here this is the anonymous listener,
            // so the new reader reports to the same callbacks. A later failure of the logcat
            // reader takes the else branch, which queues a type-3 marker and flushes.
            if (logSource instanceof LogFileReader) {
                logVerbose("LogFileReader fail, start LogcatReader");
                logSource = new LogcatReader(this);
                logSource.start();
            } else {
                eventQueue.add(createTypedEvent(3));
                eventQueue.flush();
            }
        }
    };
    private BatteryListener batteryListener = new BatteryListener() {
        @Override
        public void onBatteryChanged(Map data) {
            // Forwards the receiver's data map unchanged as a type-7 event.
            final Event batteryEvent = new Event(7, data);
            eventQueue.add(batteryEvent);
        }
    };

    SessionController(Context context, String apiKey) {
        // Keeps the application context, so the controller does not hold on to whatever activity
        // or service created it.
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;
        this.startTimeMillis = System.currentTimeMillis();

        // Built from endpoint as it is at this moment. It stays the sender until
        // handleServerResponse swaps in the session client.
        this.apiClient = new ApiClient(endpoint);

        eventQueue = new EventManager();
        eventQueue.setSender(apiClient);
        // Registers this controller as the CrashListener, so reportThrowable receives reported
        // throwables.
        EventHub.register(this);

        // crash reporter
        final File filesDir = this.context.getFilesDir();
        // Stored reports go out right away through the base client; a missing files dir gives the
        // store a null path.
        this.crashReporter = new CrashReportStore(apiClient, filesDir == null ? null : filesDir.getAbsolutePath());
        crashReporter.sendStoredReports();

        // system services
        this.packageManager = this.context.getPackageManager();
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        final LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        final WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Later calls to NetworkUtils.isWifiOn and getWifiManager depend on these managers being
        // set here.
        NetworkUtils.init(connectivityManager, wifiManager);

        recorderScheduler = new CollectorScheduler();
        sessionTimeoutTask = new SessionTimeoutTask();

        this.context.getSystemService(Context.ACCOUNT_SERVICE);

        // location recorder
        locationRecorder = new LocationCollector(eventQueue, locationManager);

        // traffic monitor
        trafficMonitor = new TrafficMonitor(eventQueue);

        // getFilesDirPath returns the files directory path, which is used as the queue's offline
        // directory. When getFilesDir returns null, no offline directory is set.
        if (sessionState.getFilesDirPath() != null) {
            final String filesDirPath = sessionState.getFilesDirPath();
            eventQueue.setStorageDir(new File(filesDirPath));
        }
    }

    /**
     * Common fields for every request to the base client. The versions, label and package come
     * from AppInfo and the package manager.
     */
    private RequestParams createBaseRequest() {

        RequestParams params = new RequestParams();
        params.put(Messages.API_KEY, apiKey);
        params.put(Messages.SDK_VERSION, "20160405-9fc2bcc");
        params.put(Messages.PROTOCOL_VERSION, String.valueOf(2));
        params.put("platform", "0");
        params.put("bundleVersion", String.valueOf(AppInfo.getVersionCode(context)));
        params.put("bundleShortVersion", AppInfo.getVersionName(context));
        params.put("bundleDisplayName", AppInfo.getTopAppLabel(activityManager, packageManager));
        final String pkgName = context.getApplicationContext().getPackageName();
        // Falls back to "0" when the package name is null.
        params.put("bundleIdentifier", pkgName == null ? "0" : pkgName);

        int testerId = SessionConfig.loadTesterId(context);
        // A stored tester id is sent only when positive; otherwise the key is given a null value.
        params.put("testerId", testerId > 0 ? String.valueOf(testerId) : null);

        return params;
    }

    /**
     * Starts the server session. On success the reply goes to handleServerResponse; on failure a
     * type-1 marker is queued and the queue switches to offline mode, so events are kept rather
     * than sent.
     */
    final void sendSessionInfo() {

        JSONObject sessionInfo = buildDeviceInfo();

        final RequestParams params = createBaseRequest();
        params.put(Messages.START_TIME, String.valueOf(this.startTimeMillis));
        params.put(Messages.DEVICE_DATA, sessionInfo.toString());
        params.put(Messages.INSTALLER, AppInfo.getInstallerPackage(context));
        params.put("wifi", NetworkUtils.isWifiOn() ? "on" : "off");

        apiClient.startSession(params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                handleServerResponse(response);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                logVerbose("Could not connect to server endpoint " + endpoint + ", setting event queue to offline mode");
                sendTypedEvent(1);
                eventQueue.enableOfflineMode();
            }
        });
    }

    final void sendFeedback(String feedback) {

        // Seconds since session start as a float; for example, 12500 ms elapsed gives 12.5.
        final float timestamp = (System.currentTimeMillis() - this.startTimeMillis) / 1000f;

        final RequestParams p = createBaseRequest();
        // Before a session exists this sends a single space as the token.
        p.put("sessionToken", getSessionToken());
        p.put("text", feedback);
        p.put("timestamp", String.valueOf(timestamp));

        this.apiClient.sendFeedback(p, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "Nice! Feedback sent " + response);
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Log.e(TAG, "Failed to send user feedback: " + response, e);
            }
        });
    }

    final void updateLocation(Location location) {
        // Ignored until options are parsed with location enabled. Each accepted location is
        // recorded and flushed at once.
        if (this.sessionConfig != null && this.sessionConfig.isLocationEnabled()) {
            this.locationRecorder.record(location);
            this.locationRecorder.flush();
        }
    }

    final void sendNamedEvent(String message) {

        HashMap eventPayload = new HashMap(1);
        eventPayload.put("name", message);

        // A named checkpoint becomes a type-25 event with the message under "name".
        final Event namedEvent = new Event(25, eventPayload);
        this.eventQueue.add(namedEvent);
    }

    static void setCorrelationId(String newId) {
        // The first call wins, and later calls only log the current value. setIdentity uses the
        // same guard, so whichever of the two runs first fixes the id.
        if (correlationId == null) {
            correlationId = newId;
            Log.d(TAG, "CorrelationId = " + newId);
        } else {
            Log.d(TAG, "CorrelationId was ignored, can be set only ones (current correlationId = " + correlationId + "}");
        }
    }

    static void setIdentity(String correlationId, Map identity) {
        // Sets both the id and the identity map only if no id exists yet. A prior setCorrelationId
        // call blocks the identity as well.
        if (SessionController.correlationId == null) {
            SessionController.correlationId = correlationId;
            correlationIdentity = identity;
            Log.d(TAG, "CorrelationId (identify) = " + correlationId);
        } else {
            Log.d(TAG, "CorrelationId was ignored, can be set only ones (current correlationId = " + SessionController.correlationId + ")");
        }
    }

    public void sendUserData() {
        // Needs an id and a session, and must not have sent already. handleServerResponse calls it
        // right after the session is created.
        if (correlationId == null || dataSent || session == null) {
            return;
        }
        Log.d(TAG, "sendUserData: " + correlationId);
        dataSent = true;

        try {
            JSONObject data = new JSONObject();
            if (correlationIdentity != null) {
                // Overwrites the static identity with its filtered copy. For example,
                // {"email":"x","age":30,"tags":[..]} keeps email and age and drops tags.
                correlationIdentity = filterStringValues(correlationIdentity);
                data = new JSONObject(correlationIdentity);
                Log.v(TAG, data.toString());
            }

            // Put last, so it overrides any "correlationId" key that came from the identity map.
            data.put("correlationId", correlationId);
            RequestParams p = new RequestParams();
            p.put("data", data.toString());
            p.put("sessionToken", getSessionToken());
            apiClient.sendUserData(p, new ResponseCallback());
        } catch (Throwable e) {
            Log.d(TAG, "sendUserData Throwable ", e);
        }
    }

    /**
     * Builds a new map and leaves the input unchanged. Only String keys with String or Integer
     * values survive.
     */
    private static Map filterStringValues(Map map) {
        Map result = new HashMap();
        Set<Map.Entry> mapSet = map.entrySet();
        for (Map.Entry entry : mapSet) {
            Object key = entry.getKey();
            Object val = entry.getValue();
            if (key instanceof String && (val instanceof String || val instanceof Integer)) {
                result.put(key, val);
            }
        }
        return result;
    }

    final String getSessionUrl() {
        return sessionUrl;
    }

    /**
     * A single space stands in for the token while there is no session.
     */
    private String getSessionToken() {
        return session == null ? " " : session.getToken();
    }

    /**
     * Most values are stored as strings. If any step throws, the keys added so far remain, and the
     * partial object is still returned.
     */
    private JSONObject buildDeviceInfo() {

        final JSONObject deviceInfo = new JSONObject();

        try {
            // retrieve desired info now
            final DeviceInfo di = new DeviceInfo();
            final int cpuCount = di.getCpuCores();
            final DisplayMetrics display = context.getResources().getDisplayMetrics();

            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("deviceModel", Build.MODEL);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("bootloader", Build.BOOTLOADER);
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("deviceId", Build.ID);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("display", Build.DISPLAY);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("osRelease", Build.VERSION.RELEASE);
            deviceInfo.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            deviceInfo.put("screenWidth", String.valueOf(display.widthPixels));
            deviceInfo.put("screenHeight", String.valueOf(display.heightPixels));
            deviceInfo.put("screenDensity", String.valueOf(display.densityDpi));
            deviceInfo.put("cpuCores", String.valueOf(cpuCount));
            deviceInfo.put("abi", Build.CPU_ABI);
            deviceInfo.put("abi2", Build.CPU_ABI2);
            deviceInfo.put("memorySize", String.valueOf(di.getTotalMemory()));
            deviceInfo.put("osVersion", System.getProperty("os.version"));
            deviceInfo.put("isRoot", String.valueOf(DeviceInfo.isRooted()));
            deviceInfo.put("localeCountry", Locale.getDefault().getCountry());
            deviceInfo.put("localeLanguage", Locale.getDefault().getLanguage());

        } catch (Exception e) {
        }

        return deviceInfo;
    }

    public void pauseRecording() {
        // Sets the flag first, so a later foreground event cannot resume recording; only
        // resumeRecording clears it.
        manualPaused = true;
        stopRecording();
        pauseUploads();
    }

    public void resumeRecording() {
        manualPaused = false;
        resumeIfNotPaused();
    }

    void onAppBackgrounded() {
        appPaused = true;
        // Recording stops only when options exist and background recording is off, while uploads
        // are paused in every case.
        if (sessionConfig != null && !sessionConfig.isBackgroundRecordingEnabled()) {
            stopRecording();
        }
        pauseUploads();
    }

    void onAppForegrounded() {
        // Clears the background flag; work resumes only if no manual pause is active.
        appPaused = false;
        resumeIfNotPaused();
    }

    private void handleServerResponse(String apiResponse) {

        // the response carries the tester secret, so its content is not logged
        Log.v(TAG, "Received server response");

        try {

            final JSONObject doc = new JSONObject(apiResponse);
            // getString throws when "status" is missing, and the outer catch then logs it and
            // nothing is set up.
            final String status = doc.getString("status");

            // Every "fail" reply returns here; code 107 only adds a specific error log.
            if (status != null && status.equals("fail")) {
                final int errorCode = doc.optInt("code", 0);
                if (errorCode == 107) {
                    Log.e(TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token." +
                            " Please use the token from https://app.service.example/settings/#app-token " +
                            "and referer to the documentation for more information");
                    return;
                }
                return;
            }

            if (status == null || !status.equals("ok")) {
                return;
            }

            // A successful reply must carry sessionToken, or the catch ends processing before any
            // state is set.
            final String sessionToken = doc.getString("sessionToken");
            sessionSettings = new SessionConfig(context, apiResponse, endpoint);

            // Options are parsed before installHooks, which reads sessionConfig, and they are
            // saved for later use.
            if (doc.has("options")) {
                String featuresStr = doc.getString("options");
                initConfig(featuresStr);
                sessionSettings.saveOptions(featuresStr);
            }

            String urlEndpoint = doc.getString("endpointAddress");
            if (!urlEndpoint.startsWith("http://") && !urlEndpoint.startsWith("https://")) {
                urlEndpoint = "https://" + urlEndpoint + "/services/";
            }

            Log.v(TAG, "Using " + urlEndpoint + " as our endpoint for events");

            // Tester credentials are stored only when the reply includes them.
            if (doc.has("credentials")) {
                final JSONObject crd = doc.getJSONObject("credentials");
                final int testerId = crd.getInt("testerId");
                final String secret = crd.getString("secret");

                sessionSettings.saveTester(testerId, secret);
            }

            // create this session
            this.session = new KeyValue(sessionToken, urlEndpoint);
            // The queue gets the session as token provider and a new sender before the flush.
            // Events queued so far therefore go out with the token through the session endpoint
            // client.
            eventQueue.setTokenProvider(session);
            eventQueue.renamePersistedFiles();

            this.apiClientWithSession = new ApiClient(urlEndpoint);
            eventQueue.setSender(apiClientWithSession);

            eventQueue.flush();

            // store current session id
            String pastSessionId = sessionSettings.popPreviousSessionToken();
            if (pastSessionId != null) {
                sessionSettings.reportSessionEnd(pastSessionId);
            }
            sessionSettings.savePreviousSessionToken(this.session.getToken());

            // get the session url
            if (doc.has("sessionUrl")) {
                sessionUrl = doc.getString("sessionUrl");
            }

            // Runs now that session is non-null; it returns early if no correlation id was set.
            sendUserData();

            // start recording & uploading
            installHooks();

            // register for some life cycle events to be able
            // to stop recording when application is in background.
            lifecycleTracker = new ActivityTracker2(new ActivityTracker2.ActivityListener() {

                @Override
                public void onBackground() {
                    // Pauses first, then flushes. The type-4 marker is added after the flush, so
                    // it waits for the next flush.
                    onAppBackgrounded();
                    eventQueue.flush();
                    sendTypedEvent(4);
                }

                @Override
                public void onForeground() {
                    onAppForegrounded();
                    if (eventQueue != null) {
                        sendTypedEvent(5);
                    }
                }

                @Override
                public void onActivityPaused(final Activity activity) {
                    // Battery receivers follow activity pause and resume, which keeps at most one
                    // per activity in batteryReceivers.
                    unregisterBatteryReceiver(activity);
                }

                @Override
                public void onActivityResumed(final Activity activity) {
                    registerBatteryReceiver(activity);
                }

                @Override
                public void onActivityChanged(String activityName) {

                    HashMap eventPayload = new HashMap(2);
                    eventPayload.put("name", activityName);

                    final Event activityChangeEvent = new Event(18, eventPayload);
                    eventQueue.add(activityChangeEvent);
                }
            });

            // registerActivityLifecycleCallbacks exists only from API 14, so older devices get no
            // lifecycle tracking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final Application app = ((Application) context.getApplicationContext());
                app.registerActivityLifecycleCallbacks(lifecycleTracker);
            }

            if (doc.has("requestBuildInfo")) {
                // Build info is sent only when the server asks for it.
                sendBuildInfo();
            }

        } catch (final Throwable exception) {

            // Any failure, including a missing required field, is logged. State already assigned
            // before the failure is kept.
            Log.e(TAG, "Throwable", exception);

        }
    }

    final void resumeIfNotPaused() {

        // Either pause flag blocks every resume step below.
        if (manualPaused || appPaused) {
            return;
        }

        if (logSource != null) {
            logSource.resumeReading();
        }

        recorderScheduler.resume();
        WindowCallbackWrapper.resume();

        if (uploadTask != null) {
            uploadTask.setPaused(false);
        }
    }

    private void pauseRecordingAndUploads() {
        stopRecording();
        pauseUploads();
    }

    /**
     * Resumes the same recording parts as resumeIfNotPaused but checks neither pause flag and does
     * not touch uploads.
     */
    private void startRecording() {
        if (logSource != null) {
            logSource.resumeReading();
        }

        recorderScheduler.resume();
        WindowCallbackWrapper.resume();
    }

    /**
     * Pauses log reading, the collector scheduler and window callbacks; screenshot uploads are
     * handled separately by pauseUploads.
     */
    final void stopRecording() {

        if (logSource != null) {
            logSource.pauseReading();
        }

        recorderScheduler.pause();
        WindowCallbackWrapper.pause();
    }

    private void resumeUploads() {
        if (uploadTask != null) {
            uploadTask.setPaused(false);
        }
    }

    final void pauseUploads() {
        if (uploadTask != null) {
            uploadTask.setPaused(true);
        }
    }

    private void sendBuildInfo() {
        try {
            byte[] icon = null;
            Drawable iconDrawable = AppInfo.getAppIcon(context);
            if (iconDrawable != null) {
                // An adaptive or vector icon is drawn into a bitmap first.
                final Bitmap bitmap = iconDrawable instanceof BitmapDrawable ? ((BitmapDrawable) iconDrawable).getBitmap() : BitmapUtils.drawableToBitmap(iconDrawable);
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, os);
                icon = os.toByteArray();
            }
            final List activities = AppInfo.getActivityNames(context);
            final List permissions = AppInfo.getRequestedPermissions(context);
            RequestParams params = new RequestParams();
            // Reads the token through sessionState, so this must run after handleServerResponse
            // has created the session.
            params.put("sessionToken", sessionState.getSessionConfig().getToken());
            params.put("activities", new JSONArray(activities).toString());
            params.put("permissions", new JSONArray(permissions).toString());
            if (icon != null) {
                // The icon part is attached only when an icon was found and encoded.
                params.putFile("icon", new ByteArrayInputStream(icon), "icon.jpeg", "image/png");
            }

            // Posted through the base client; any failure is swallowed by the catch below.
            apiClient.post(Messages.BUILD_INFO, params, new ResponseCallback());
        } catch (Throwable t) {
        }
    }

    final void runUploadTask() {
        // Runs one upload pass on the caller's thread, apart from the 250 ms timer schedule.
        if (uploadTask != null) {
            uploadTask.run();
        }
    }

    private void initConfig(String sessionOptions) {
        final OptionsBuilder parser = new OptionsBuilder(context);
        // The options string is comma-separated; for example, "a,b" is parsed as ["a","b"]. The
        // queue receives the same parsed options.
        sessionConfig = parser.parse(sessionOptions.split(","));

        eventQueue.setOptions(sessionConfig);
    }

    void sendTypedEvent(int type) {

        HashMap eventPayload = new HashMap(1);
        eventPayload.put("type", type);

        // Same event shape as createTypedEvent, added straight to the queue.
        final Event typedEvent = new Event(16, eventPayload);
        eventQueue.add(typedEvent);
    }

    private void installHooks() {

        Log.v(TAG, "Installing hooks");

        if (sessionConfig.isLogsEnabled()) {

            // Reads the log device file when it exists, and otherwise falls back to logcat.
            if (hasLogFile()) {
                logSource = new LogFileReader(logListener);
            } else {
                logSource = new LogcatReader(logListener);
            }

            logSource.start();
        }

        if (sessionConfig.isCpuEnabled()) {
            final CpuMonitor cpuRecorder = new CpuMonitor(eventQueue);
            recorderScheduler.addRecorder(cpuRecorder);
        }

        if (sessionConfig.isNetworkTrafficEnabled()) {
            recorderScheduler.addRecorder(trafficMonitor);
        }

        if (sessionConfig.isMemoryEnabled()) {
            final MemoryMonitor memoryRecorder = new MemoryMonitor(eventQueue, activityManager);
            recorderScheduler.addRecorder(memoryRecorder);
        }

        // Task collection depends only on the GET_TASKS permission, not on an option. Without it,
        // a type-8 marker tells the server the data is unavailable.
        if (hasPermission(this.context, "android.permission.GET_TASKS")) {
            final ActivityTaskCollector taskRecorder = new ActivityTaskCollector(eventQueue, activityManager, packageManager);
            recorderScheduler.addRecorder(taskRecorder);
        } else {
            // if we are unable to get information about which tasks user visited, let's still
            // send information that this feature is not available for some reason
            eventQueue.add(createTypedEvent(8));
        }

        if (sessionConfig.isPhoneStateEnabled()) {
            if (hasPermission(this.context, "android.permission.READ_PHONE_STATE")) {
                final SignalMonitor phoneStateRecorder =
                        new SignalMonitor(eventQueue, this.telephonyManager);
                recorderScheduler.addRecorder(phoneStateRecorder);
            } else {
                // Phone-state recording was requested but permission is missing, so a type-10
                // marker is queued instead.
                eventQueue.add(createTypedEvent(10));
            }
        }

        if (sessionConfig.isShakeEnabled()) {
            // Shake detection uses the accelerometer at normal delay through FeedbackManager's
            // detector.
            final FeedbackManager sensorListener = new FeedbackManager(this.context, sessionState, sessionSettings);
            sensorManager.registerListener(sensorListener.shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Operator and heap collectors are added whatever the options say.
        final OperatorMonitor operatorRecorder = new OperatorMonitor(eventQueue, this.telephonyManager);
        recorderScheduler.addRecorder(operatorRecorder);

        if (sessionConfig.isWifiEnabled()) {
            if (hasPermission(this.context, "android.permission.ACCESS_WIFI_STATE")) {
                final WifiMonitor wifiRecorder = new WifiMonitor(eventQueue, NetworkUtils.getWifiManager());
                recorderScheduler.addRecorder(wifiRecorder);
            } else {
                // Wi-Fi recording was requested without ACCESS_WIFI_STATE, so a type-9 marker is
                // queued.
                eventQueue.add(createTypedEvent(9));
            }
        }

        if (sessionConfig.isAppStateEnabled()) {
            final AppStateMonitor appStateRecorder = new AppStateMonitor(eventQueue, sessionState);
            recorderScheduler.addRecorder(appStateRecorder);
        }

        final HeapMonitor heapRecorder = new HeapMonitor(eventQueue);
        recorderScheduler.addRecorder(heapRecorder);

        // Schedule all of the above tasks!
        final Timer mScheduler = new Timer("lanviza-recorder");
        // Collectors run every 1000 ms starting immediately; the scheduler calls each added
        // recorder.
        mScheduler.schedule(recorderScheduler, 0, 1000);

        // schedule the flush task
        mScheduler.schedule(new PeriodicFlushTask(), 0, 60000);

        // schedule the periodic check task
        mScheduler.schedule(new PeriodicCheckTask(), 5 * 1000);

        // receive battery changes
        registerBatteryReceiver(context);

        // emit screenshots
        if (sessionConfig != null && sessionConfig.isScreenshotsEnabled()) {
            // Upload errors mark the network as lost. Each successful upload records its size in
            // the traffic monitor and marks the network available again.
            uploadTask = new ScreenshotTask(eventQueue, sessionConfig, sessionState, new ScreenshotTask.ScreenshotListener() {
                @Override
                public void onError() {
                    onNetworkLost();
                }

                @Override
                public void onSent(int dataSize) {
                    if (trafficMonitor != null) {
                        trafficMonitor.markScreenshot(0L, dataSize);
                    }
                    onNetworkAvailable();
                }
            });
            mScheduler.schedule(uploadTask, 0, 250);
        }

        long sessionTimeout = sessionConfig.getMaxSessionLength();
        if (sessionTimeout != -1) {
            // A limit of -1 means no timeout; any other value schedules a single run after that
            // delay.
            mScheduler.schedule(sessionTimeoutTask, sessionTimeout);
        }
    }

    /**
     * Register battery receiver.
     *
     * @param context for querying
     */
    void registerBatteryReceiver(final Context context) {
        try {
            // Skipped when battery recording is off or the context already has a receiver. Any
            // throwable is swallowed so lifecycle callbacks keep working.
            if (sessionConfig.isBatteryEnabled() && !batteryReceivers.containsKey(context)) {
                final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                final BatteryReceiver batteryReceiver = new BatteryReceiver();
                batteryReceiver.setListener(batteryListener);
                context.registerReceiver(batteryReceiver, batteryFilter);
                batteryReceivers.put(context, batteryReceiver);
                Log.v(TAG, "Registered battery receiver " + batteryReceiver + " on " + context);
            }
        } catch (final Throwable throwable) {
        }
    }

    /**
     * Unregister battery receiver.
     *
     * @param context for querying
     */
    @SuppressWarnings("unchecked")
    void unregisterBatteryReceiver(final Context context) {
        try {
            if (sessionConfig.isBatteryEnabled()) {
                // Removes the map entry before unregistering, so a context without a receiver is a
                // no-op.
                final BroadcastReceiver batteryReceiver = (BroadcastReceiver) batteryReceivers.remove(context);
                if (null != batteryReceiver) {
                    Log.v(TAG, "Unregistering battery receiver " + batteryReceiver + " from context " + context);
                    context.unregisterReceiver(batteryReceiver);
                }
            }
        } catch (final Throwable throwable) {
        }
    }

    /**
     * Check if app has permission
     *
     * @param context    used for the check
     * @param permission the android permission
     * @return whether the permission is granted
     */
    private static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            Log.v(TAG, "Can't check if " + permission + " exist, context is null");
            return false;
        }
        // checkCallingOrSelfPermission also grants when this app holds the permission itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void reportThrowable(Throwable t) {
        // With a session, the crash goes to the report store under its token; otherwise it is
        // posted to the error-log endpoint with base fields.
        if (this.session != null) {
            crashReporter.report(this.session.getToken(), t);
            return;
        }

        final RequestParams p = createBaseRequest();
        p.put("stackTrace", WillNotDrawRestorer.formatStackTrace(t));
        p.put("message", t.getMessage());
        // Session start in whole seconds by integer division; for example, 5500 ms gives 5.
        p.put("timestamp", String.valueOf(this.startTimeMillis / 1000));
        p.put("deviceData", buildDeviceInfo().toString());

        // try to send this crash to 'error log' endpoint
        this.apiClient.post(Messages.ERROR_LOG, p, null);

    }


    private void onNetworkAvailable() {
        // Acts only on the transition from lost to available, then flushes what built up while the
        // network was down.
        if (!networkAvailable) {
            networkAvailable = true;
            HashMap eventPayload = new HashMap(2);
            eventPayload.put("data", "true");
            final Event networkChangeEvent = new Event(15, eventPayload);
            eventQueue.add(networkChangeEvent);
            Log.d(TAG, "Data network is available again");

            eventQueue.flush();
        }
    }

    private void onNetworkLost() {
        // Acts only on the transition to lost, and queues the change without flushing.
        if (networkAvailable) {
            networkAvailable = false;
            HashMap eventPayload = new HashMap(2);
            eventPayload.put("data", "false");
            final Event networkChangeEvent = new Event(15, eventPayload);
            eventQueue.add(networkChangeEvent);
            Log.d(TAG, "Data network is unavailable");
        }
    }

    private static void logError(String src, Throwable e) {
        Log.e(TAG, src, e);
    }

    static void logVerbose(String src) {
        Log.v(TAG, src);
    }

    static Event createTypedEvent(int type) {
        // Builds a type-16 event whose payload holds only the given type number.
        Map p = new HashMap(1);
        p.put("type", type);
        return new Event(16, p);
    }

    private static boolean hasLogFile() {
        final File logFile = new File("/dev/log/main");
        return logFile.exists();
    }

    private static List<View> getNonActivityViews(View[] views) {
        // Null or empty input returns an immutable empty list. Otherwise only views whose context
        // is not an Activity are kept.
        if (views == null || views.length == 0) {
            return Collections.emptyList();
        }

        final List<View> foregroundViews = new ArrayList<View>(views.length);
        for (View view : views) {
            if (!(view.getContext() instanceof Activity)) {
                foregroundViews.add(view);
            }
        }

        return foregroundViews;
    }
}
