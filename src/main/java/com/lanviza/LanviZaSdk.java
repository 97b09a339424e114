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

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.collector.AppStateMonitor;
import com.lanviza.collector.CpuMonitor;
import com.lanviza.collector.ActivityTaskCollector;
import com.lanviza.collector.CollectorScheduler;
import com.lanviza.collector.TrafficMonitor;
import com.lanviza.collector.LocationCollector;
import com.lanviza.collector.SignalMonitor;
import com.lanviza.collector.WifiMonitor;
import com.lanviza.collector.MemoryMonitor;
import com.lanviza.collector.HeapMonitor;
import com.lanviza.collector.OperatorMonitor;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsBuilder;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.CrashReportStore;
import com.lanviza.crash.EventHub;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.log.LogFileReader;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogReader;
import com.lanviza.log.LogcatReader;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.lifecycle.ActivityTracker;
import com.lanviza.lifecycle.LifecycleListener;
import com.lanviza.session.SessionInfo;
import com.lanviza.upload.BackgroundUploader;
import com.lanviza.upload.EventManager;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central recorder state. It starts a session with the server and installs collectors according to
 * the options the server returns. It routes log lines, battery, network and lifecycle changes into
 * the event queue, and it receives crash reports as the CrashListener. Only the first successful
 * start call takes effect.
 */
public final class LanviZaSdk implements CrashListener {
    private static final String SECURE_VIEW_TAG = "lanviza-secure-viewid";
    private static final String CHECKPOINT_TAG = "lanviza-checkpoint";
    private static final String LIBC_TAG = "libc";
    private static final String DALVIK_TAG = "dalvikvm";
    private static final String MEMMALLOC_TAG = "memmalloc";
    private static final String NATIVE_CRYPTO_TAG = "NativeCrypto";
    private static final String TAG_KEY = "tag";
    private static final String LEVEL_KEY = "level";
    private static final String TEXT_KEY = "text";
    private static final String DEFAULT_BASE_URL = "https://api.sdk-recorder.example/services/";
    /**
     * Read when start creates the API client and again when a session response arrives, so
     * changing it after start only affects the later reads.
     */
    public static String baseUrl = DEFAULT_BASE_URL;

    /**
     * Static, so the view stays excluded from screenshots regardless of when the recorder is
     * created.
     */
    static void markSecureView(View v) {
        ScreenshotTask.ignoreView(v);
    }

    static void markSecureId(Integer id) {
        ScreenshotTask.ignoreViewId(id);
    }

    private String appToken;
    private String sessionUrl;

    private ApiClient eventBuffer = new ApiClient();
    private ApiClient uploader; // posts events to the session endpoint
    private ApiClient apiClient;
    private CrashReportStore errorReporter;

    private KeyValue session;
    public SessionConfig sessionStore;
    private ScreenshotTask screenRecorder;
    EventManager eventQueue;
    private PackageManager packageManager;
    private ActivityManager activityManager;
    private SensorManager sensorManager;
    private TelephonyManager telephonyManager;

    private LocationCollector locationCollector;

    /**
     * Static so identify or setCorrelationId can run before start. Once a non-null value is stored
     * it is never replaced.
     */
    private static String correlationId = null;
    private static Map userData = null;

    private LanviZa.LogEventFilter logEventFilter = null;

    /**
     * Set before the upload is posted, so user data goes out at most once per instance, even if
     * that post fails.
     */
    private boolean userDataSent = false;

    private ActivityTracker lifecycleCallbacks;
    private LogReader logReader;

    TrafficMonitor trafficMonitor;
    private CollectorScheduler collectorScheduler;
    private SessionLimitTask sessionLimitTask;

    private Context context;
    private AccountManager accountManager;
    private String screenName = null;

    private WeakHashMap batteryReceivers = new WeakHashMap();

    private long sessionStartTime;

    /**
     * Starts true, so the first unavailable signal queues an event. Repeated signals in the same
     * state queue nothing.
     */
    boolean dataNetworkAvailable = true;
    private Options options;
    private FeedbackController feedbackManager;
    private FeedbackOptions feedbackOptions;
    /**
     * The two flags are independent. Monitors resume only when both are false.
     */
    private boolean inBackground = false;
    private boolean recordingPaused = false;

    // session state handed to collectors, feedback and screen recording
    private final SessionInfo hostHooks = new SessionInfo() {
        @Override
        public final boolean isDebugged() {
            return EventHub.isBusy();
        }

        @Override
        public final SessionConfig getSessionStore() {
            return sessionStore;
        }

        @Override
        public final KeyValue getSessionConfig() {
            return session;
        }

        // Returns the files directory path, or null when the platform gives none. Start uses the
        // same path as the event storage directory.
        @Override
        public final String getFilesDirPath() {
            File filesDir = context.getFilesDir();
            if (filesDir == null) {
                return null;
            }
            return filesDir.getAbsolutePath();
        }

        @Override
        public final JSONObject getDeviceData() {
            return collectDeviceInfo();
        }

        @Override
        public final boolean isSessionActive() {
            if (session == null) {
                return false;
            }
            // A timeout of -1 means no limit. Example: start 1000000 with timeout 600000 becomes
            // inactive once the clock passes 1600000.
            if (options.getSessionTimeoutMs() != -1L && System.currentTimeMillis() > sessionStartTime + options.getSessionTimeoutMs()) {
                return false;
            }
            return true;
        }

        @Override
        public final long getSessionStartTime() {
            return sessionStartTime;
        }

        @Override
        public final String getSessionUrl() {
            return sessionUrl;
        }

        @Override
        public final String getCorrelationId() {
            return correlationId;
        }

        @Override
        public final String getUserEmail() {
            if (userData == null) {
                return null;
            }
            return (String) userData.get("email");
        }
    };

    private void setEventBuffer(ApiClient eventBuffer) {
        this.eventBuffer = eventBuffer;
    }

    private final LogListener logListener = new LogListener() {
        @Override
        public void onLogReaderFailed() {
            // A failing LogFileReader falls back once to LogcatReader, which reuses this listener.
            // If LogcatReader fails, no further fallback is tried; an SDK event is queued and
            // flushed instead.
            if (logReader instanceof LogFileReader) {
                logVerbose("LogFileReader fail, start LogcatReader");
                logReader = new LogcatReader(this);
                logReader.start();
            } else {
                eventQueue.addEvent(createTypedEvent(3));
                eventQueue.flush();
            }
        }

        @Override
        public void onLogLine(String level, String tag, String text) {
            // This must never throw back into the reader. Any exception or OutOfMemoryError drops
            // just this line.
            try {
                // Lines with this tag carry a view id to hide from screenshots. Non-numeric text
                // throws NumberFormatException, which the catch swallows.
                if (SECURE_VIEW_TAG.equals(tag)) {
                    ScreenshotTask.ignoreViewId(Integer.valueOf(text));
                    return;
                }

                // Noisy system tags are dropped before the user filter runs. A null tag throws
                // here, so the line is dropped.
                if (tag.equals(DALVIK_TAG) || tag.equals(LIBC_TAG) || tag.equals(MEMMALLOC_TAG) || tag.equals(NATIVE_CRYPTO_TAG)) {
                    return;
                }

                // Read once into a local, so a concurrent setLogEventFilter(null) cannot clear it
                // between the check and the call.
                LanviZa.LogEventFilter filter = logEventFilter;
                if (filter != null) {
                    if (!filter.accept(level, tag, text)) {
                        return;
                    }
                }

                Map logData = new HashMap(4);
                logData.put(LEVEL_KEY, level);
                logData.put(TAG_KEY, tag);
                logData.put(TEXT_KEY, text);
                Event event = new Event(1, logData);
                eventQueue.addEvent(event);
            } catch (Exception ex) {
            } catch (OutOfMemoryError error) {
            }
        }
    };

    private BatteryListener batteryListener = new BatteryListener() {
        @Override
        public void onBatteryChanged(Map data) {
            Event event = new Event(7, data);
            eventQueue.addEvent(event);
        }
    };

    public final void setLogEventFilter(LanviZa.LogEventFilter logEventFilter) {
        this.logEventFilter = logEventFilter;
    }

    /**
     * Stored so a recorder created later, after the session response, still receives the current
     * name.
     */
    public final void setScreenName(String name) {
        this.screenName = name;
        if (screenRecorder != null) {
            screenRecorder.setActivityName(name);
        }
    }

    LanviZaSdk() {
    }

    /**
     * Common fields for session start, feedback and crash reports sent before a session exists.
     * Requires start to have set context and the managers.
     */
    private RequestParams buildBaseParams() {
        RequestParams params = new RequestParams();
        params.put(StringConstants.appTokenKey, appToken);
        params.put(StringConstants.sdkVersionKey, "20160501-6688cdf-1.2.4");
        params.put(StringConstants.sdkTypeKey, "2");
        params.put("platform", "0");

        // Get bundle version, bundle version short
        params.put("bundleVersion", String.valueOf(ApiClient.getBundleVersion(context)));
        params.put("bundleShortVersion", ApiClient.getBundleShortVersion(context));
        params.put("bundleDisplayName", ApiClient.getBundleDisplayName(activityManager, packageManager));

        String packageName = context.getApplicationContext().getPackageName();
        if (packageName == null) {
            // An unknown package is sent as "0" rather than omitted.
            packageName = "0";
        }
        params.put("bundleIdentifier", packageName);

        // tester id stored for this device, if any
        int testerId = SessionConfig.loadTesterId(context);
        // Zero or below means no stored tester, and the value is sent as null.
        params.put("testerId", testerId > 0 ? String.valueOf(testerId) : null);
        return params;
    }

    final boolean isStarted() {
        return context != null;
    }

    /**
     * A non-null context marks the SDK as started. Without INTERNET permission nothing is stored,
     * so a later call can try again. The session request is asynchronous, and every hook waits for
     * its response.
     */
    final void start(Context context, String appToken) {
        if (this.context != null) {
            Log.v("TESTFAIRYSDK", "begin can be called only ones");
            return;
        }

        int grantedPermission = context.checkCallingOrSelfPermission("android.permission.INTERNET");
        if (grantedPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("TESTFAIRYSDK", "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // Only the application context is kept, so no activity is held past its life.
        this.context = context.getApplicationContext();
        this.appToken = appToken;
        // Base for the session timeout, feedback timestamps and the start value sent to the
        // server.
        this.sessionStartTime = System.currentTimeMillis();

        apiClient = ApiClient.create(baseUrl);

        // Events queue from here on. They go to apiClient until a session response switches the
        // sender to the session endpoint.
        eventQueue = new EventManager();
        eventQueue.setSender(apiClient);

        EventHub.register(this);

        File filesDir = this.context.getFilesDir();
        String filesDirPath = filesDir == null ? null : filesDir.getAbsolutePath();
        errorReporter = new CrashReportStore(apiClient, filesDirPath);
        errorReporter.install();

        this.packageManager = this.context.getPackageManager();
        this.activityManager = (ActivityManager) this.context.getSystemService(Activity.ACTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkUtils.registerCallbacks(connectivityManager, wifiManager);

        collectorScheduler = new CollectorScheduler();
        sessionLimitTask = new SessionLimitTask();

        this.context.getSystemService(Context.ACCOUNT_SERVICE);

        locationCollector = new LocationCollector(eventQueue, locationManager);
        trafficMonitor = new TrafficMonitor(eventQueue);

        // keep queued events in the app's files directory
        if (this.hostHooks.getFilesDirPath() != null){
            String storageDirPath = this.hostHooks.getFilesDirPath();
            eventQueue.setStorageDir(new File(storageDirPath));
        }

        // Uses the context passed in, not the application context. It is registered with the
        // Application only after a successful session response, and only on API 14 and above.
        lifecycleCallbacks = new ActivityTracker(context, new LifecycleListener() {

            @Override
            public void onBackground() {
                // Pause first, then flush. The background event is queued after the flush, so it
                // goes out with the next flush.
                pauseSession();
                eventQueue.flush();
                reportSdkEvent(4);

            }

            @Override
            public void onForeground() {
                resumeFromBackground();

                // the event queue may not exist yet
                if (eventQueue != null) {
                    reportSdkEvent(5);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                registerBatteryReceiver(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                unregisterBatteryReceiver(activity);
            }

            @Override
            public void onActivityNameChanged(String title) {
                    // Queued only after setScreenName has supplied a name. screenName is not
                    // updated here, so every title that differs from it queues an event.
                    if (screenName != null && !screenName.equals(title)) {
                        Map data = new HashMap(2);
                        data.put("name", title);
                        Event event = new Event(18, data);
                        eventQueue.addEvent(event);
                    }
            }

        });

        JSONObject deviceData = collectDeviceInfo();
        RequestParams params = buildBaseParams();
        params.put(StringConstants.sessionStartKey, String.valueOf(sessionStartTime));
        params.put(StringConstants.deviceDataKey, deviceData.toString());
        params.put(StringConstants.deviceIdKey, ApiClient.getDeviceId(this.context));
        params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        apiClient.post(params, new ResponseCallback() {
            @Override public void onSuccess(String response) {
                handleSessionResponse(response);
            }

            // There is no retry. The queue keeps its events and switches to offline mode.
            @Override public void onFailure(Throwable error, String message) {
                logVerbose("Could not connect to server endpoint " + baseUrl +
                        ", setting event queue to offline mode");
                reportSdkEvent(1);
                eventQueue.enableOfflineMode();
            }
        });
    }

    /**
     * Repeats the start request with the original sessionStartTime and an extra option asking to
     * ignore auto update. It runs after an upgrade prompt cannot be shown or has finished.
     */
    final void restartSession() {

        Log.v("TESTFAIRYSDK", "Restarting Session With No Upgrade");

        JSONObject deviceData = collectDeviceInfo();
        RequestParams params = buildBaseParams();
        params.put(StringConstants.sessionStartKey, String.valueOf(sessionStartTime));
        params.put(StringConstants.deviceDataKey, deviceData.toString());
        params.put(StringConstants.deviceIdKey, ApiClient.getDeviceId(context));
        params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");
        try {
            // org.json accepts single quotes and writes the object back as
            // {"ignore-auto-update":true}.
            params.put("options", new JSONObject("{'ignore-auto-update':true}").toString());
        } catch (JSONException e) {
            // skip options
        }

        apiClient.post(params, new ResponseCallback() {
            @Override public void onSuccess(String response) {
                handleSessionResponse(response);
            }

            @Override public void onFailure(Throwable error, String message) {
                logVerbose("Could not connect to server endpoint " + baseUrl +
                        ", setting event queue to offline mode");
                reportSdkEvent(1);
                eventQueue.enableOfflineMode();
            }
        });
    }

    final void sendFeedback(String feedbackText) {
        // relative to session start time, in seconds
        float timestamp = (System.currentTimeMillis() - sessionStartTime) / 1000f;
        RequestParams params = buildBaseParams();
        // Before a session exists this sends a single space as the token.
        params.put("sessionToken", getSessionToken());
        params.put("text", feedbackText);
        params.put("timestamp", String.valueOf(timestamp));
        apiClient.postFeedback(params, new ResponseCallback() {
            private LanviZaSdk sdk;

            @Override public void onSuccess(String response) {
                Log.v("TESTFAIRYSDK", "Nice! Feedback sent " + response);
            }

            @Override public void onFailure(Throwable error, String message) {
                Log.e("TESTFAIRYSDK", "Failed to send user feedback: " + message, error);
            }
        });
    }

    /**
     * Fixes are dropped until the server options allow location. Each accepted fix is flushed at
     * once.
     */
    final void onLocation(Location location) {
        if (options == null || !options.isLocationEnabled()) {
            return;
        }

        locationCollector.record(location);
        locationCollector.flush();
    }

    /**
     * Requires start to have run, since eventQueue is created there.
     */
    final void sendCustomEvent(String message) {
        Map data = new HashMap(1);
        data.put("name", message);
        Event event = new Event(25, data);
        eventQueue.addEvent(event);
    }

    static void setCorrelationId(String value){
        if (LanviZaSdk.correlationId == null) {
            LanviZaSdk.correlationId = value;
            Log.d("TESTFAIRYSDK", "CorrelationId = " + value);
        } else {
            Log.d("TESTFAIRYSDK", "CorrelationId was ignored, can be set only ones (current correlationId = " + LanviZaSdk.correlationId + "}");
        }
    }

    /**
     * Custom data is stored only together with the first correlation id. A later call drops both.
     */
    static void identify(String value, Map customData){
        if (LanviZaSdk.correlationId == null) {
            LanviZaSdk.correlationId = value;
            LanviZaSdk.userData  = customData;
            Log.d("TESTFAIRYSDK", "CorrelationId (identify) = " + value);
        } else {
            Log.d("TESTFAIRYSDK", "CorrelationId was ignored, can be set only ones (current correlationId = " + LanviZaSdk.correlationId + ")");
        }
    }

    /**
     * Needs both a correlation id and a session. The session response calls this, so an identify
     * made before that is sent then. An identify made after the response needs another call.
     */
    public final void sendUserData() {
        if (LanviZaSdk.correlationId != null && ! userDataSent) {
            if (session == null) {
                return;
            }

            Log.d("TESTFAIRYSDK", "sendUserData: " + correlationId);
            userDataSent = true;

            try {
                JSONObject userDataJsonObj = new JSONObject();

                if (userData != null) {
                    // Replaces the static map with the filtered copy, so later reads see only the
                    // kept entries.
                    userData = stringifyUserData(userData);

                    userDataJsonObj = new JSONObject(userData);
                    Log.v("TESTFAIRYSDK", userDataJsonObj.toString());
                }

                // Overwrites any "correlationId" key in the custom data.
                userDataJsonObj.put("correlationId", LanviZaSdk.correlationId);

                RequestParams params = new RequestParams();
                params.put("data", userDataJsonObj.toString());
                params.put("sessionToken", getSessionToken());

                apiClient.postUserData(params, new ResponseCallback());
                return;
            } catch (Throwable th) {
                Log.d("TESTFAIRYSDK", "sendUserData Throwable ", th);
            }
        }
    }

    /**
     * Keeps only the entries with a String key and a String or Integer value.
     * @param map user data map uploaded to server
     * @return new map with only those types
     */
    private static Map stringifyUserData(Map map) {
        Map stringifiedMap = new HashMap();

        for (Object entry : map.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>)entry;
            Object key = e.getKey();
            Object value = e.getValue();
            // Example: {"email":"a","age":30,"score":1.5} keeps email and age. Long, Double and
            // non-String keys are dropped.
            if (key instanceof String && (value instanceof String || value instanceof Integer)) {
                stringifiedMap.put((String) key, value);
            }
        }

        return stringifiedMap;
    }

    final String getSessionUrl() {
        return sessionUrl;
    }

    /**
     * Monitors stop only when background recording is off. pauseScreenRecording sets the recorder
     * paused, so screenshots stop in the background either way.
     */
    private void pauseSession(){
        inBackground = true;

        if (options != null && !options.isBackgroundRecording()) {
            stopMonitors();
        }

        pauseScreenRecording();
    }

    public final void pauseRecording(){
        recordingPaused = true;

        stopMonitors();
        pauseScreenRecording();
    }

    private void resumeFromBackground() {
        inBackground = false;

        resumeMonitors();
    }

    public final void resumeRecording() {
        recordingPaused = false;

        resumeMonitors();
    }

    private void pauseMonitors() {
        stopMonitors();
        pauseScreenRecording();
    }

    /**
     * Resuming from background while the user has paused recording keeps everything stopped, and
     * the reverse is also true.
     */
    private void resumeMonitors(){

        if (recordingPaused == true || inBackground == true){
            return;
        }

        // the log reader exists only if log recording is enabled
        if (logReader != null) {
            logReader.unpause();
        }

        collectorScheduler.resume();
        WindowCallbackWrapper.resume();

        if (screenRecorder != null) {
            screenRecorder.setPaused(false);
        }
    }

    private void stopMonitors() {
        if (logReader != null) {
            logReader.pause();
        }

        collectorScheduler.stop();

        WindowCallbackWrapper.pause();
    }

    private void startMonitors() {

        if (logReader != null) {
            logReader.unpause();
        }

        collectorScheduler.resume();

        WindowCallbackWrapper.resume();
    }

    private void pauseScreenRecording(){
        if (screenRecorder != null) {
            screenRecorder.setPaused(true);
        }
    }

    private void resumeScreenRecording(){
        if (screenRecorder != null) {
            screenRecorder.setPaused(false);
        }
    }

    /**
     * Runs one recorder cycle on the caller's thread.
     */
    final void flushScreenRecorder() {
        if (screenRecorder != null) {
            screenRecorder.run();
        }
    }

    /**
     * Order matters here. Options are set before hooks read them. The token and sender are
     * switched before the first flush, so queued events reach the session endpoint. User data
     * needs the session. Timers start last. Any parse error or missing field ends up in the outer
     * catch, and no session is created.
     */
    private void handleSessionResponse(String response) {
        Log.v("TESTFAIRYSDK", "Received response from server");

        try {
            String result;
            JSONObject responseObj;
            String sessionToken;
            String endpoint;
            responseObj = new JSONObject(response);

            result = responseObj.getString("status");
            // A rejected token stops here with no session, and the queue keeps apiClient as its
            // sender.
            if (result != null && result.equals("fail") && responseObj.optInt("code", 0) == 107) {
                StringBuilder b = new StringBuilder();
                b.append("Failed to initialize LanviZa, this is probably the wrong SDK App Token.");
                b.append(" Please use the token from https://app.sdk-recorder.example/settings/#app-token");
                b.append(" and referer to the documentation for more information");
                Log.e("TESTFAIRYSDK", b.toString());
                return;
            }

            if (result != null && result.equals("ok")) {

                sessionToken = responseObj.getString("sessionToken");
                sessionStore = new SessionConfig(context, response, baseUrl);

                if (responseObj.has("options")) {
                    String optionString = responseObj.getString("options");
                    // Options arrive as one comma-separated string and are persisted as received.
                    options = new OptionsBuilder(context).parse(optionString.split(","));
                    eventQueue.setOptions(options);

                    // persist options to disk
                    sessionStore.saveOptions(optionString);
                } else if (options == null) {
                    // a reply without options: the session's stored options, else the defaults
                    setOptions(sessionStore.getOptions());
                }

                endpoint = responseObj.getString("endpointAddress");

                // a bare host name gets a scheme and the services path
                if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
                    endpoint = "https://" + endpoint + "/services/";
                }

                Log.v("TESTFAIRYSDK", "Using " + endpoint + " as our endpoint for events");

                if (responseObj.has("credentials")) {
                    JSONObject credentials = responseObj.getJSONObject("credentials");
                    int testerId = credentials.getInt("testerId");
                    String secret = credentials.getString("secret");
                    sessionStore.saveTester(testerId, secret);
                }

                session = new KeyValue(sessionToken, endpoint);
                eventQueue.setTokenProvider(session); // sessionToken
                // Runs after the token provider is set, so stored files are renamed against the
                // new session.
                eventQueue.renamePersistedFiles();

                uploader = ApiClient.create(endpoint);
                eventQueue.setSender(uploader);
                // The flush comes after the sender switch, so earlier queued events go to the
                // session endpoint.
                eventQueue.flush();

                // look for a previous session which need closing
                String previousSessionToken = sessionStore.popPreviousSessionToken();
                if (previousSessionToken != null) {
                    sessionStore.reportSessionEnd(previousSessionToken);
                }
                sessionStore.savePreviousSessionToken(session.getKey());

                // add session url
                if (responseObj.has("sessionUrl")) {
                    sessionUrl = responseObj.getString("sessionUrl");
                }

                sendUserData();

                Log.v("TESTFAIRYSDK", "Installing hooks");

                // This block repeats installHooks, so a change here must be mirrored there.
                if (options.isLogEnabled()) {
                    logReader = logFileExists() ? new LogFileReader(logListener) : new LogcatReader(logListener);
                    logReader.start();
                }

                if (options.isCpuEnabled()) {
                    CpuMonitor activityHook = new CpuMonitor(eventQueue);
                    collectorScheduler.register(activityHook);
                }


                if (options.isNetworkTrafficEnabled()) {
                    collectorScheduler.register(trafficMonitor);
                }

                if (options.isMemoryEnabled()) {
                    MemoryMonitor sensorHook = new MemoryMonitor(eventQueue, activityManager);
                    collectorScheduler.register(sensorHook);
                }

                // Without this permission the task collector is not registered, and an SDK event
                // records that.
                if (hasPermission(context, "android.permission.GET_TASKS")) {
                    ActivityTaskCollector taskCollector = new ActivityTaskCollector(eventQueue, activityManager, packageManager);
                    collectorScheduler.register(taskCollector);
                } else {
                    // queue event we didn't have that permission
                    final Event event = createTypedEvent(8);
                    eventQueue.addEvent(event);
                }

                if (options.isPhoneStateEnabled()) {
                    if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                        SignalMonitor networkHook = new SignalMonitor(eventQueue, telephonyManager);
                        collectorScheduler.register(networkHook);
                    } else {
                        // no permission, queue event
                        final Event event = createTypedEvent(10);
                        eventQueue.addEvent(event);
                    }
                }

                if (options.isFeedbackEnabled()) {
                    feedbackManager = new FeedbackController(context, hostHooks);
                    feedbackManager.registerSensor(sensorManager);

                    if (feedbackOptions == null) {
                        feedbackOptions = new FeedbackOptions.Builder().build();
                    }

                    feedbackManager.setOptions(feedbackOptions);
                }

                // Registered regardless of options.
                OperatorMonitor signalCollector = new OperatorMonitor(eventQueue, telephonyManager);
                collectorScheduler.register(signalCollector);

                if (options.isWifiEnabled()) {
                    if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                        WifiMonitor providerHook = new WifiMonitor(eventQueue, NetworkUtils.getWifiState());
                        collectorScheduler.register(providerHook);
                    } else {
                        // queue event no permission for wifi
                        final Event event = createTypedEvent(9);
                        eventQueue.addEvent(event);
                    }
                }


                if (options.isAppStateEnabled()) {
                    AppStateMonitor activityCollector = new AppStateMonitor(eventQueue, hostHooks);
                    collectorScheduler.register(activityCollector);
                }

                collectorScheduler.register(new HeapMonitor(eventQueue));

                // one timer runs all recording tasks
                Timer timer = new Timer("lanviza-recorder");
                timer.schedule(collectorScheduler, 0, 1000);
                timer.schedule(new HeartbeatTask(), 0, 60000);
                timer.schedule(new ReinstallCrashHandlerTask(), 5000);

                // Covers the application context. Activities get their own receivers through the
                // lifecycle callbacks.
                registerBatteryReceiver(context);

                if (options != null && options.isScreenRecordingEnabled()) {
                    screenRecorder = new ScreenshotTask(eventQueue, options, hostHooks, new RecorderListener(this));
                    screenRecorder.setActivityName(screenName);
                    timer.schedule(screenRecorder, 0, 250);
                }

                // -1 means no session limit
                if (options.getSessionTimeoutMs() != -1) {
                    // A TimerTask can be scheduled only once, so this single instance allows one
                    // session limit per SDK instance.
                    timer.schedule(sessionLimitTask, options.getSessionTimeoutMs());
                }

                // registerActivityLifecycleCallbacks exists from API 14. Older devices get no
                // lifecycle events.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Application app = (Application) context.getApplicationContext();
                    app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }

                // Sent only when the server asks. Any failure is ignored and the session
                // continues.
                if (responseObj.has("requestBuildInfo")) {
                    try {
                        // send activities, permissions and
                        // application icon to server
                        sendBuildInfo();
                        return;
                    } catch (Throwable ex) {
                        // skip
                        return;
                    }
                }

                return;
            } else if (result != null && result.equals("fail")) {
                // code 101 asks for an app upgrade
                int errorCode = responseObj.getInt("code");
                if (errorCode != 101) {
                    Log.v("TESTFAIRYSDK", "Start session fail (code: " + errorCode + ")");
                    return;
                }

                // prompt user about upgrade
                promptUpgrade(responseObj);
                return;
            } else {
                Log.v("TESTFAIRYSDK", "Can't start session");
                return;
            }

        } catch (Throwable ex) {
            logError("Throwable", ex);
            return;
        }
    }

    /**
     * Needs a current context from the lifecycle tracker. If it is missing, or the upgrade fields
     * are incomplete, the session restarts with auto update ignored.
     */
    private void promptUpgrade(JSONObject responseObj) {
        // check current context
        Context currentContext = lifecycleCallbacks.getContext();
        if (currentContext == null) {
            Log.v("TESTFAIRYSDK", "Fail to update, there is no Context");
            restartSession();
            return;
        }

        String appName;
        String newVersion;
        String upgradeUrl;
        try {
            appName = responseObj.getString("appName");
            newVersion = responseObj.getString("newVersion");
            upgradeUrl = responseObj.getString("upgradeUrl");
        } catch (JSONException ex) {
            logError("Fail to update, can parse data", ex);
            restartSession();
            return;
        }

        // register for updater complete message
        AutoUpdateActivity.setCallback(new UpgradeListener(this));

        // update
        Intent autoUpdate = new Intent(currentContext, AutoUpdateActivity.class);
        autoUpdate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        autoUpdate.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        autoUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        autoUpdate.putExtra("appName", appName);
        autoUpdate.putExtra("newVersion", newVersion);
        autoUpdate.putExtra("upgradeUrl", upgradeUrl);
        autoUpdate.putExtra("isUpgradeMandatory", false);
        currentContext.startActivity(autoUpdate);
    }

    /**
     * An icon that is not a BitmapDrawable (adaptive, vector) is drawn into a bitmap first.
     */
    private void sendBuildInfo() {
        try {
            Drawable drawable = ApiClient.getAppIcon(context);
            byte[] img = null;

            if (drawable != null) {
                Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : BitmapUtils.drawableToBitmap(drawable);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 80 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                img = stream.toByteArray();
            }

            List activities = ApiClient.getActivityNames(context);
            List permissions = ApiClient.getPermissionNames(context);

            RequestParams params = new RequestParams();
            // Called only after the session is assigned; a null session would throw and skip the
            // upload.
            params.put("sessionToken", hostHooks.getSessionConfig().getKey());
            params.put("activities", new JSONArray(activities).toString());
            params.put("permissions", new JSONArray(permissions).toString());

            if (img != null) {
                ByteArrayInputStream iconData = new ByteArrayInputStream(img);
                params.put("icon", iconData, "icon.jpeg", "image/png");
            }

            apiClient.post(StringConstants.buildInfoPath, params, new ResponseCallback());
            return;
        } catch (Throwable th) {
            // skip this. if reporting fails
            return;
        }
    }

    /**
     * A single space stands for "no session yet", so requests still carry the field.
     */
    private String getSessionToken() {
        if (session == null) {
            return " ";
        }

        return session.getKey();
    }

    /**
     * Every value is sent as a string. If any step throws, the object holds only the fields put
     * before it, and it can be empty.
     */
    private JSONObject collectDeviceInfo() {
        JSONObject json = new JSONObject();

        try {
            DeviceInfo deviceInfo = new DeviceInfo();
            int cores = deviceInfo.getCpuCores();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            json.put("product",          Build.PRODUCT);
            json.put("deviceModel",      Build.MODEL);
            json.put("brand",            Build.BRAND);
            json.put("bootloader",       Build.BOOTLOADER);
            json.put("board",            Build.BOARD);
            json.put("deviceId",         Build.ID);
            json.put("device",           Build.DEVICE);
            json.put("display",          Build.DISPLAY);
            json.put("manufacturer",     Build.MANUFACTURER);
            json.put("osRelease",        Build.VERSION.RELEASE);
            json.put("apiLevel",         String.valueOf(Build.VERSION.SDK_INT));
            json.put("screenWidth",      String.valueOf(dm.widthPixels));
            json.put("screenHeight",     String.valueOf(dm.heightPixels));
            json.put("screenDensity",    String.valueOf(dm.densityDpi));
            json.put("cpuCores",         String.valueOf(cores));
            json.put("abi",              Build.CPU_ABI);
            json.put("abi2",             Build.CPU_ABI2);
            json.put("memorySize",       String.valueOf(deviceInfo.getMemorySize()));
            json.put("osVersion",        System.getProperty("os.version"));
            json.put("isRoot",           String.valueOf(DeviceInfo.isRooted()));
            json.put("localeCountry", Locale.getDefault().getCountry());
            json.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            // ignored, returns whatever was collected so far
        }

        return json;
    }

    private void setOptions(String optionString) {
        // swap-in new options
        options = new OptionsBuilder(context).parse(optionString.split(","));
        eventQueue.setOptions(options);
    }

    /**
     * Same shape as createTypedEvent.
     */
    private void reportSdkEvent(int event) {
        Map data = new HashMap(1);
        data.put("type", event);
        Event sessionEnd = new Event(16, data);
        eventQueue.addEvent(sessionEnd);
    }

    private void installHooks() {

        Log.v("TESTFAIRYSDK", "Installing hooks");

        if (options.isLogEnabled()) {
            logReader = logFileExists() ? new LogFileReader(logListener) : new LogcatReader(logListener);
            logReader.start();
        }

        if (options.isCpuEnabled()) {
            CpuMonitor activityHook = new CpuMonitor(eventQueue);
            collectorScheduler.register(activityHook);
        }


        if (options.isNetworkTrafficEnabled()) {
            collectorScheduler.register(trafficMonitor);
        }

        if (options.isMemoryEnabled()) {
            MemoryMonitor sensorHook = new MemoryMonitor(eventQueue, activityManager);
            collectorScheduler.register(sensorHook);
        }

        if (hasPermission(context, "android.permission.GET_TASKS")) {
            ActivityTaskCollector taskCollector = new ActivityTaskCollector(eventQueue, activityManager, packageManager);
            collectorScheduler.register(taskCollector);
        } else {
            // queue event we didn't have that permission
            final Event event = createTypedEvent(8);
            eventQueue.addEvent(event);
        }

        if (options.isPhoneStateEnabled()) {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                SignalMonitor networkHook = new SignalMonitor(eventQueue, telephonyManager);
                collectorScheduler.register(networkHook);
            } else {
                // no permission, queue event
                final Event event = createTypedEvent(10);
                eventQueue.addEvent(event);
            }
        }

        if (options.isFeedbackEnabled()) {
            feedbackManager = new FeedbackController(context, hostHooks);
            feedbackManager.registerSensor(sensorManager);

            if (feedbackOptions == null) {
                feedbackOptions = new FeedbackOptions.Builder().build();
            }

            feedbackManager.setOptions(feedbackOptions);
        }

        OperatorMonitor signalCollector = new OperatorMonitor(eventQueue, telephonyManager);
        collectorScheduler.register(signalCollector);

        if (options.isWifiEnabled()) {
            if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                WifiMonitor providerHook = new WifiMonitor(eventQueue, NetworkUtils.getWifiState());
                collectorScheduler.register(providerHook);
            } else {
                // queue event no permission for wifi
                final Event event = createTypedEvent(9);
                eventQueue.addEvent(event);
            }
        }

        if (options.isAppStateEnabled()) {
            AppStateMonitor activityCollector = new AppStateMonitor(eventQueue, hostHooks);
            collectorScheduler.register(activityCollector);
        }

        collectorScheduler.register(new HeapMonitor(eventQueue));

        // one timer runs all recording tasks
        Timer timer = new Timer("lanviza-recorder");
        timer.schedule(collectorScheduler, 0, 1000);
        timer.schedule(new HeartbeatTask(), 0, 60000);
        timer.schedule(new ReinstallCrashHandlerTask(), 5000);

        registerBatteryReceiver(context);

        if (options != null && options.isScreenRecordingEnabled()) {
            screenRecorder = new ScreenshotTask(eventQueue, options, hostHooks, new RecorderListener(this));
            screenRecorder.setActivityName(screenName);
            timer.schedule(screenRecorder, 0, 250);
        }

        // -1 means no session limit
        if (options.getSessionTimeoutMs() != -1) {
            timer.schedule(sessionLimitTask, options.getSessionTimeoutMs());
        }
    }

    private void flushEvents() {
        if (eventQueue != null) {
            eventQueue.flush();
        }
    }

    /**
     * A null context counts as not granted.
     */
    private static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            Log.v("TESTFAIRYSDK", "Can't check if " + permission + " exist, context is null");
            return false;
        }

        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports a Throwable to the server.
     *
     * @param throwable The Throwable to report
     */
    @Override
    public final void reportThrowable(Throwable throwable) {
        // With a session, the error reporter handles it. Before one exists, the report is posted
        // directly. Requires start to have created apiClient.
        if (session != null) {
            errorReporter.report(session.getKey(), throwable);
            return;
        }

        // no session yet, post the report directly
        RequestParams params = buildBaseParams();
        params.put("stackTrace", BackgroundUploader.stackTraceOf(throwable));
        params.put("message", throwable.getMessage());
        // Whole seconds of the session start, for example 12345678 ms gives 12345.
        params.put("timestamp", String.valueOf(sessionStartTime / 1000));
        params.put("deviceData", collectDeviceInfo().toString());

        apiClient.post(StringConstants.exceptionPath, params, null);
    }

    /**
     * Queues an event only on a change. Recovery also flushes what was queued while offline.
     */
    final void onDataNetworkAvailable() {
        if (!dataNetworkAvailable) {
            dataNetworkAvailable = true;
            Map map = new HashMap(2);
            map.put("data", "true");
            Event event = new Event(15, map);
            eventQueue.addEvent(event);
            Log.d("TESTFAIRYSDK", "Data network is available again");
            eventQueue.flush();
        }
    }

    final void onDataNetworkUnavailable() {
        if (dataNetworkAvailable) {
            dataNetworkAvailable = false;
            Map map = new HashMap(2);
            map.put("data", "false");
            Event event = new Event(15, map);
            eventQueue.addEvent(event);
            Log.d("TESTFAIRYSDK", "Data network is unavailable");
        }
    }

    private static void logVerbose(String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    private static void logError(String msg, Throwable ex) {
        Log.e("TESTFAIRYSDK", msg, ex);
    }

    /**
     * All SDK state events share type 16 and differ by the "type" value.
     */
    private static Event createTypedEvent(int tag) {
        Map data = new HashMap(1);
        data.put("type", tag);
        return new Event(16, data);
    }

    /**
     * The file reader is chosen only when this log device exists; otherwise logcat is used.
     */
    private static boolean logFileExists() {
        return new File("/dev/log/main").exists();
    }

    private static List<View> filterNonActivityViews(View[] views) {
        if (views == null || views.length == 0) {
            return Collections.emptyList();
        }

        List<View> filtered = new ArrayList<View>(views.length);
        for (View view : views) {
            if ((view.getContext() instanceof Activity)) {
                continue;
            }

            filtered.add(view);
        }

        return filtered;
    }

    /**
     * Stored so a feedback controller created later picks them up.
     */
    public final void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        this.feedbackOptions = feedbackOptions;

        if (feedbackManager != null) {
            feedbackManager.setOptions(this.feedbackOptions);
        }
    }

    /**
     * One receiver per context. Keys are weak, so an entry does not keep its context alive. Before
     * options arrive, options is null and the resulting exception means nothing is registered.
     */
    private void registerBatteryReceiver(Context context) {
        try {
            if (!options.isBatteryEnabled() || batteryReceivers.containsKey(context)) {
                return;
            }

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            BatteryReceiver batteryReceiver = new BatteryReceiver();
            batteryReceiver.setListener(batteryListener);

            context.registerReceiver(batteryReceiver, filter);
            batteryReceivers.put(context, batteryReceiver);

            Log.v("TESTFAIRYSDK", "Registered battery receiver " + batteryReceiver + " on " + context);
        } catch (Throwable ex) {
            // ignore errors, this will disable battery event for this session
        }
    }

    /**
     * Receivers registered by start, such as for the application context, are removed only when
     * that same context is stopped.
     */
    private void unregisterBatteryReceiver(Context context) {
        try {
            if (!options.isBatteryEnabled()) {
                return;
            }

            BroadcastReceiver receiver = (BroadcastReceiver) batteryReceivers.remove(context);
            if (receiver != null) {
                Log.v("TESTFAIRYSDK", "Unregistering battery receiver " + receiver + " from context " + context);
                context.unregisterReceiver(receiver);
            }
        } catch (Throwable ex) {
            // ignore error, this will disable battery events for this session
        }
    }

    // Members that the 003/004 session helpers call.
    static void logDebug(String msg) {
        logVerbose(msg);
    }

    final void onSessionResponse(String response) {
        handleSessionResponse(response);
    }

    final void sendEventType(int type) {
        reportSdkEvent(type);
    }

    static void notifyBackgrounded(LanviZaSdk sdk) {
        sdk.pauseSession();
    }

    static void notifyForegrounded(LanviZaSdk sdk) {
        sdk.resumeFromBackground();
    }

    static void notifyActivityPaused(LanviZaSdk sdk, Activity activity) {
        sdk.unregisterBatteryReceiver(activity);
    }

    static void notifyActivityResumed(LanviZaSdk sdk, Activity activity) {
        sdk.registerBatteryReceiver(activity);
    }

    final SessionInfo getSessionInfo() {
        return hostHooks;
    }

    final KeyValue getSession() {
        return session;
    }

    final Context getContext() {
        return context;
    }

    final Options getOptions() {
        return options;
    }

    final long getSessionStartTime() {
        return sessionStartTime;
    }

    final CollectorScheduler getCollectorScheduler() {
        return collectorScheduler;
    }

    final JSONObject buildDeviceInfo() {
        return collectDeviceInfo();
    }

    final class ReinstallCrashHandlerTask extends TimerTask {
        private LanviZaSdk outer;

        private ReinstallCrashHandlerTask() {
            outer = LanviZaSdk.this;
        }

        @Override
        public final void run() {
            EventHub.register(outer);
        }
    }

    /**
     * Queues an event with type 0 and flushes, so the queue sends at least once every 60 s.
     */
    final class HeartbeatTask extends TimerTask {
        private LanviZaSdk outer;

        private HeartbeatTask() {
            outer = LanviZaSdk.this;
        }

        @Override
        public final void run() {
            // the event queue may not exist yet
            if (outer.eventQueue != null) {
                Event event = new Event(0);
                outer.eventQueue.addEvent(event);
                outer.eventQueue.flush();
            }
        }
    }

    /**
     * Ends a session that reached its limit. The end event is queued first, then the collectors
     * run and flush once more. The queue is disabled only after that final flush.
     */
    final class SessionLimitTask extends TimerTask {
        private LanviZaSdk outer;

        private SessionLimitTask() {
            outer = LanviZaSdk.this;
        }

        @Override
        public final void run() {
            logVerbose("Session is longer than limit of " + Math.floor(outer.options.getSessionTimeoutMs()) + " seconds");
            Map data = new HashMap(2);
            data.put("type", 2);
            Event sessionEnd = new Event(16, data);
            outer.eventQueue.addEvent(sessionEnd);

            outer.collectorScheduler.run();
            outer.collectorScheduler.flush();
            outer.eventQueue.flush();
            outer.eventQueue.disable(true);
        }
    }

}
