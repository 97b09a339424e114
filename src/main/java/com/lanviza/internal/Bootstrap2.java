package com.lanviza.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanviza.BatteryReceiver;
import com.lanviza.BatteryListener;
import com.lanviza.BitmapSurfaceHolder;
import com.lanviza.DeviceInfo;
import com.lanviza.Event;
import com.lanviza.KeyValue;
import com.lanviza.SessionConfig;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.WelcomeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap2 {
    private static final long INITIAL_DELAY_MS = 2_000L;
    private static final long RETRY_DELAY_MS = 2_000L;
    private static final long TIMEOUT_MS = 3_500L;

    private static final String LIBC_NAME = "libc";
    private static final String DALVIK_NAME = "dalvikvm";
    private static final String MEMMALLOC_NAME = "memmalloc";
    private static final String NATIVE_CRYPTO_NAME = "NativeCrypto";

    private static final int STATE_OFF = 0;
    private static final int STATE_ON = 1;

    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
    private static final String CORRELATION_ID_KEY = "lanviza-correlation-id";
    private static final String CORRELATION_KEY = "lanviza-correlation";

    private static Bootstrap2 INSTANCE = null;

    static com.lanviza.config.Options options;

    private com.lanviza.ShakeDetector shakeDetector;
    int testerId;
    int projectId;
    int buildId;
    private PackageManager packageManager;
    String currentActivityName;
    private String lastActivityName;
    int[] pixels;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private long lastSampleTime;
    int frameWidth;
    int frameHeight;
    com.lanviza.expiration.ExpiredSessionHandler expiration;
    Set ignoredViewIds;
    int frameCounter;
    private static Object lock = new Object();
    private static final String NETWORK_THREAD_NAME = "lanviza-network-thread";
    static long startTime;
    com.lanviza.api.ApiClient restClient;
    SessionConfig sessionAsset;
    private com.lanviza.screenshot.JsonUtils jsonHelper;
    boolean dataNetworkAvailable;
    private long lastCheckTime;
    String correlationId;
    com.lanviza.collector.TrafficMonitor trafficMonitor;
    String serverEndpoint;
    int frameSequence;
    com.lanviza.stats.FrameStats frameStats;
    private PeriodicTask worker;
    WeakHashMap webViewUrls;
    private Handler screenshotHandler;
    private Runnable readPixelsRunnable;
    boolean capturing;
    boolean capturingFrame;
    private IntBuffer pixelBuffer;
    String secret;
    boolean stopped;
    long lastCaptureTime;
    private boolean hooksInstalled;
    String filesDirPath;
    private WeakHashMap batteryReceivers;
    private SessionTimeoutTask sessionTimeoutTask;
    private String mainActivityName;
    private com.lanviza.collector.LocationCollector locationMonitor;
    WeakReference activityRef;
    KeyValue session;
    com.lanviza.upload.EventManager eventQueue;
    com.lanviza.util.ScreenHash screenHash;
    private long lastTouchTime;
    com.lanviza.http.ResponseCallback responseCallback;
    private WeakHashMap surfaceHolders;
    private JSONObject deviceData;
    com.lanviza.collector.CollectorScheduler hookScheduler;
    private boolean started;
    private static final int CAPTURE_ON = 1;
    private static final int CAPTURE_OFF = 0;
    private boolean initialized;
    Runnable flushRunnable;
    private long lastSwapTime;
    public static com.lanviza.session.SessionInfo APP_STATE_PROVIDER = new SessionDataSource();
    com.lanviza.screenshot.ScreenshotTask screenshotTask;
    boolean correlationSent;

    Bootstrap.FrameTimings timingStats;
    private static final boolean VERBOSE = false;
    private List syncedList;

    private List unusedList;
    private WeakReference lastView;
    private WeakReference touchRoot;
    Bitmap lastBitmap;

    com.lanviza.util.ViewNode frameBuffer;

    private static final String PREFERENCES_NAME = "lanviza.preferences";

    private ActivityManager activityManager;
    private TelephonyManager telephonyManager;
    AccountManager accountManager;
    String installerPackage;

    private com.lanviza.log.LogListener logListener;
    private BatteryListener batteryListener;
    private static final String TAG_KEY = "tag";
    private static final String LEVEL_KEY = "level";
    private static final String TEXT_KEY = "text";
    com.lanviza.log.LogReader logReader;
    private com.lanviza.analytics.AnalyticsTracker analyticsTracker;
    private com.lanviza.analytics.NewRelicTracker newRelicTracker;
    private com.lanviza.analytics.MixpanelTracker mixpanelTracker;
    private SharedPreferences preferences;
    private com.lanviza.shake.ShakeDetectorDialog shakeListener;
    AlertDialog dialog;
    DialogInterface.OnClickListener dialogClickListener;
    DialogInterface.OnClickListener dialogNegativeListener;
    DialogInterface.OnCancelListener dialogCancelListener;
    private com.lanviza.ShakeDetector.ShakeListener feedbackPrompt;
    private WeakHashMap glRenderers;

    com.lanviza.crash.CrashHandler2 crashHandler;

    public SharedPreferences getSharedPreferences() {
        return this.preferences;
    }
    private Bootstrap2() {
        this.session = null;
        this.eventQueue = new com.lanviza.upload.EventManager();
        this.crashHandler = new com.lanviza.crash.CrashHandler2(this.eventQueue, Bootstrap2.APP_STATE_PROVIDER);
        this.activityRef = null;
        this.screenHash = null;
        this.logReader = null;
        this.filesDirPath = null;
        this.testerId = 0;
        this.projectId = 0;
        this.buildId = 0;
        this.secret = null;
        this.serverEndpoint = null;
        this.initialized = false;
        this.activityManager = null;
        this.accountManager = null;
        this.packageManager = null;
        this.telephonyManager = null;
        this.shakeDetector = new com.lanviza.ShakeDetector();
        this.currentActivityName = "";
        this.lastActivityName = "";
        this.frameSequence = 0;
        this.lastCaptureTime = 0L;
        this.capturing = false;
        this.capturingFrame = false;
        this.frameCounter = 0;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.pixelBuffer = null;
        this.pixels = null;
        this.expiration = null;
        this.batteryReceivers = new WeakHashMap();
        this.surfaceHolders = new WeakHashMap();
        Collections.synchronizedList(new ArrayList());
        this.hookScheduler = new com.lanviza.collector.CollectorScheduler();
        this.hooksInstalled = false;
        this.dataNetworkAvailable = true;
        this.shakeListener = null;
        this.dialog = null;
        this.dialogClickListener = new PositiveClickListener(this);
        this.dialogNegativeListener = new NegativeClickListener(this);
        this.dialogCancelListener = new DialogCancelListener(this);
        this.feedbackPrompt = new FeedbackPrompt(this);
        // stopped starts true, so the first resume is treated as a return to the foreground.
        this.stopped = true;
        this.responseCallback = new SessionResponseHandler(this);
        this.trafficMonitor = null;
        this.locationMonitor = null;
        this.sessionTimeoutTask = new SessionTimeoutTask(this);
        this.webViewUrls = new WeakHashMap(2);
        this.touchRoot = null;
        this.frameStats = new com.lanviza.stats.FrameStats();
        this.glRenderers = new WeakHashMap();
        this.timingStats = new Bootstrap.FrameTimings();
        this.readPixelsRunnable = new ScreenshotTask(this);
        this.frameBuffer = null;
        this.lastBitmap = null;
        this.unusedList = null;
        this.flushRunnable = new FlushTask(this);
        new PeriodicTask(this);
        this.ignoredViewIds = new HashSet(8);
        this.correlationId = null;
        this.correlationSent = false;
        this.logListener = new LogEventListener(this);
        this.batteryListener = new BatteryEventListener(this);
        logVerbose("Constructing SDK instance, version=20160307-2da0b59c");
        this.crashHandler.install();
        this.analyticsTracker = new com.lanviza.analytics.AnalyticsTracker(this.eventQueue);
        this.mixpanelTracker = new com.lanviza.analytics.MixpanelTracker(this.eventQueue);
        this.newRelicTracker = new com.lanviza.analytics.NewRelicTracker(this.eventQueue);
    }

    private void startLogReader() {
        if (!Bootstrap2.options.isLogcatEnabled()) {
            return;
        }
        logVerbose("Session settings requested we'd record logcat");
        // The file-based reader is used when that device node exists, otherwise the logcat-based
        // one.
        if (new File("/dev/log/main").exists()) {
            logVerbose("using LogFileReader");
            this.logReader = new com.lanviza.log.LogFileReader(this.logListener);
        }
        else {
            logVerbose("using LogcatReader");
            this.logReader = new com.lanviza.log.LogcatReader(this.logListener);
        }
        this.logReader.start();
    }

    public JSONObject getDeviceData() {
        return this.deviceData;
    }

    private void startMonitoring() {
        // One-time setup; later calls return at once. startTime is set here, so session duration
        // counts from the first monitoring start, not from construction.
        if (this.hooksInstalled) {
            return;
        }
        this.hooksInstalled = true;
        Bootstrap2.startTime = System.currentTimeMillis();
        logVerbose("Installing hooks");
        if (Bootstrap2.options.isCpuEnabled()) {
            final com.lanviza.collector.CpuMonitor cpuMonitor = new com.lanviza.collector.CpuMonitor(this.eventQueue);
            this.hookScheduler.add(cpuMonitor);
        }
        if (Bootstrap2.options.isNetworkTrafficEnabled()) {
            this.trafficMonitor = new com.lanviza.collector.TrafficMonitor(this.eventQueue);
            this.hookScheduler.add(this.trafficMonitor);
        }
        if (Bootstrap2.options.isMemoryEnabled()) {
            final com.lanviza.collector.MemoryMonitor memoryMonitor = new com.lanviza.collector.MemoryMonitor(this.eventQueue, this.activityManager);
            this.hookScheduler.add(memoryMonitor);
        }
        final com.lanviza.collector.ActivityTaskCollector activityTaskCollector = new com.lanviza.collector.ActivityTaskCollector(this.eventQueue, this.activityManager, this.packageManager);
        this.hookScheduler.add(activityTaskCollector);
        if (Bootstrap2.options.isPhoneSignalEnabled()) {
            final com.lanviza.collector.SignalMonitor signalMonitor = new com.lanviza.collector.SignalMonitor(this.eventQueue, this.telephonyManager);
            this.hookScheduler.add(signalMonitor);
        }
        final com.lanviza.collector.OperatorMonitor operatorMonitor = new com.lanviza.collector.OperatorMonitor(this.eventQueue, this.telephonyManager);
        this.hookScheduler.add(operatorMonitor);
        if (Bootstrap2.options.isLocationEnabled()) {
            this.locationMonitor = new com.lanviza.collector.LocationCollector(this.eventQueue, this.locationManager);
            this.hookScheduler.add(this.locationMonitor);
        }
        if (Bootstrap2.options.isWifiEnabled()) {
            final com.lanviza.collector.WifiMonitor wifiMonitor = new com.lanviza.collector.WifiMonitor(this.eventQueue, com.lanviza.network.NetworkUtils.getWifiManager());
            this.hookScheduler.add(wifiMonitor);
        }
        if (Bootstrap2.options.isAppStateEnabled()) {
            final com.lanviza.collector.AppStateMonitor appStateMonitor = new com.lanviza.collector.AppStateMonitor(this.eventQueue, Bootstrap2.APP_STATE_PROVIDER);
            this.hookScheduler.add(appStateMonitor);
        }
        final com.lanviza.collector.HeapMonitor heapMonitor = new com.lanviza.collector.HeapMonitor(this.eventQueue);
        this.hookScheduler.add(heapMonitor);
        Bootstrap2.options.isFeedbackEnabled();
        // All periodic work below shares one Timer thread, so a slow task delays the others.
        // Screenshots run every 250 ms. Recorder, hooks and stats run every second, and the
        // keep-alive every minute. The delayed start fires once after 5 s; every other task starts
        // immediately.
        final Timer timer = new Timer("lanviza-recorder");
        timer.schedule(new ExpirationCheckTask(this, (byte) 0), 0L, 1_000L);
        this.screenshotTask = new com.lanviza.screenshot.ScreenshotTask(this.eventQueue, Bootstrap2.options, Bootstrap2.APP_STATE_PROVIDER, new NoOpStateListener(this));
        timer.schedule(this.screenshotTask, 0L, 250L);
        timer.schedule(this.hookScheduler, 0L, 1_000L);
        timer.schedule(new StatsTask(this), 0L, 1_000L);
        timer.schedule(new HeartbeatTask(this), 0L, 60_000L);
        timer.schedule(new PeriodicTask(this), 5_000L);
        // -1 means no limit. Otherwise the timeout task fires once, that many milliseconds after
        // monitoring starts.
        if (Bootstrap2.options.getMaxSessionDuration() != -1L) {
            timer.schedule(this.sessionTimeoutTask, Bootstrap2.options.getMaxSessionDuration());
        }
        final HandlerThread handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();
        screenshotHandler = new Handler(handlerThread.getLooper());
        startLogReader();
        final HandlerThread handlerThread2 = new HandlerThread("lanviza-network-thread", 1);
        handlerThread2.start();
        // Network start runs on its own looper thread, never on the thread that called
        // startMonitoring.
        new Handler(handlerThread2.getLooper()).post(new SendDeviceInfoTask(this));
    }

    public SessionConfig getSessionAsset() {
        return this.sessionAsset;
    }

    public KeyValue getSession() {
        return this.session;
    }

    public void initialize(final Context context) {
        if (this.initialized) {
            return;
        }
        // The flag is set before any work. A failure part way through is logged and never retried
        // by later calls, and fields set before the failure stay as they are.
        this.initialized = true;
        try {
            this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            this.reloadSessionAsset(context);
            this.deviceData = buildDeviceData(context);
            this.packageManager = context.getPackageManager();
            this.activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            this.accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
            this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            com.lanviza.network.NetworkUtils.init(connectivityManager, wifiManager);
            this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            this.shakeDetector.setListener(this.feedbackPrompt);
            if (Bootstrap2.options.isShakeEnabled()) {
                this.sensorManager.registerListener(this.shakeDetector, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            }
            // getFilesDir may return null. In that case the queue gets no directory and
            // sendStoredCrashes receives a null path.
            if (context.getFilesDir() != null) {
                this.filesDirPath = context.getFilesDir().getAbsolutePath();
                logVerbose("Crashes and temporary data will be stored at " + this.filesDirPath);
            }
            if (this.filesDirPath != null) {
                this.eventQueue.setStorageDir(new File(this.filesDirPath));
            }
            this.crashHandler.sendStoredReports(this.filesDirPath);
            try {
                this.installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            }
            catch (Throwable t) {}
        }
        catch (Exception ex3) {
            logError("Failed to initialize", ex3);
        }
        // This runs only on the first initialize call. If a service initializes first with the
        // application context, the lifecycle callbacks are never registered here. The call exists
        // from API 14 onward, hence the version check.
        if (!(context instanceof Activity)) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }
            ((Activity)context).getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        }
        catch (Exception ex4) {
            logError("Exception caught and ignored", ex4);
        }
    }

    public void reloadSessionAsset(final Context context) {
        try {
            final String previousEndpoint = this.serverEndpoint;
            final InputStream inputStream = context.getAssets().open("lanviza_session.json");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line of the asset is read, so the whole configuration must sit on one
            // line.
            final String line = reader.readLine();
            reader.close();
            this.sessionAsset = new SessionConfig(context, line, previousEndpoint);
            this.projectId = this.sessionAsset.getProjectId();
            this.buildId = this.sessionAsset.getBuildId();
            this.testerId = SessionConfig.getTesterId();
            this.secret = this.sessionAsset.getSecret();
            this.serverEndpoint = this.sessionAsset.getServerEndpoint();
            this.loadOptions(this.sessionAsset.getOptions());
            logVerbose("Initializing LanviZa with testerId " + SessionConfig.getTesterId() + " and server endpoint " + this.sessionAsset.getServerEndpoint());
            logVerbose("Loaded with options: " + Bootstrap2.options.toString());
            if (!Bootstrap2.options.isVideoEnabled()) {
                logVerbose("As requested by developer, not recording video at all");
            }
        }
        catch (IOException | JSONException ex) {
            // the asset's IOException leaves this method undeclared
            throw Bootstrap2.<RuntimeException>rethrow(ex);
        }
    }

    protected final void loadOptions(final String s) {
        final com.lanviza.config.OptionsBuilder parser = new com.lanviza.config.OptionsBuilder();
        // Options are comma-separated tokens; an empty string yields a single empty token. The
        // result is static, so a reload replaces the options for every caller.
        Bootstrap2.options = parser.parse(s.split(","));
        this.eventQueue.setSession(Bootstrap2.options);
    }

    public com.lanviza.config.Options getOptions() {
        return Bootstrap2.options;
    }

    final Activity currentActivity() {
        if (this.activityRef != null) {
            return (Activity)this.activityRef.get();
        }
        return null;
    }

    public com.lanviza.api.ApiClient getRestClient() {
        return this.restClient;
    }

    private void registerBatteryReceiver(final Context context) {
        if (!Bootstrap2.options.isBatteryEnabled()) {
            return;
        }
        // The map is weakly keyed by context. This gives at most one receiver per context, so a
        // repeated resume never registers twice. An entry vanishes once its context is collected.
        if (this.batteryReceivers.containsKey(context)) {
            return;
        }
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        final BatteryReceiver batteryReceiver = new BatteryReceiver();
        batteryReceiver.setListener(this.batteryListener);
        context.registerReceiver(batteryReceiver, intentFilter);
        this.batteryReceivers.put(context, batteryReceiver);
        logVerbose("Registered battery receiver " + batteryReceiver + " on " + context);
    }

    private void unregisterBatteryReceiver(final Context context) {
        if (!Bootstrap2.options.isBatteryEnabled()) {
            return;
        }
        // remove returns null when this context has no receiver, for example after an earlier
        // pause already removed it.
        final BroadcastReceiver batteryReceiver = (BroadcastReceiver)this.batteryReceivers.remove(context);
        if (batteryReceiver == null) {
            return;
        }
        logVerbose("Unregistering battery receiver " + batteryReceiver + " from context " + context);
        context.unregisterReceiver(batteryReceiver);
    }

    private void registerShakeSensor() {
        this.sensorManager.registerListener(this.shakeDetector, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    private static void hookHandler() {
    }

    private void startForActivity(final Activity activity) {
        if (filterLanviZaActivity(activity) == null) {
            return;
        }
        this.initialize(activity);
        this.startMonitoring();
    }

    private void onActivityResumedInternal(final Activity activity) {
        if (filterLanviZaActivity(activity) == null) {
            return;
        }
        this.initialize(activity);
        this.startMonitoring();
        this.currentActivityName = activity.getClass().getName();
        this.notifyActivityChanged();
        this.activityRef = new WeakReference(activity);
        if (this.stopped && Bootstrap2.options != null && !Bootstrap2.options.isBackgroundRecordingEnabled()) {
            if (this.eventQueue != null) {
                this.sendTypedEvent(5);
            }
            this.hookScheduler.resume();
            if (this.logReader != null) {
                this.logReader.unpause();
            }
        }
        this.stopped = false;
        logVerbose("onActivityResumed " + this.currentActivityName);
        this.registerBatteryReceiver(activity);
        this.startShakeListener(activity);
    }

    private void stopShakeListener(final Context context) {
        if (this.shakeListener != null) {
            this.shakeListener.stop(context);
            this.shakeListener = null;
        }
    }

    private void startShakeListener(final Context context) {
        // Only one shake listener exists at a time; a second resume without a pause keeps the
        // current one.
        if (Bootstrap2.options != null && Bootstrap2.options.isFeedbackEnabled() && this.shakeListener == null) {
            this.shakeListener = new com.lanviza.shake.ShakeDetectorDialog(context, new FeedbackPrompt2(this));
            this.shakeListener.start(context);
        }
    }

    private void onActivityPausedInternal(final Activity activity) {
        this.activityRef = null;
        com.lanviza.DialogHelper.dismissDialog(this.dialog);
        this.dialog = null;
        this.unregisterBatteryReceiver(activity);
        this.stopShakeListener(activity);
    }

    private void onActivityStoppedInternal() {
        if (this.activityRef != null) {
            return;
        }
        if (this.eventQueue == null) {
            return;
        }
        if (!this.stopped && Bootstrap2.options != null && !Bootstrap2.options.isBackgroundRecordingEnabled()) {
            this.hookScheduler.run();
            this.sendTypedEvent(4);
            this.eventQueue.flush();
            this.hookScheduler.pause();
            if (this.logReader != null) {
                this.logReader.pause();
            }
        }
        this.stopped = true;
    }

    private void resumeSession() {
        if (this.stopped && Bootstrap2.options != null && !Bootstrap2.options.isBackgroundRecordingEnabled()) {
            if (this.eventQueue != null) {
                this.sendTypedEvent(5);
            }
            this.hookScheduler.resume();
            if (this.logReader != null) {
                this.logReader.unpause();
            }
        }
        this.stopped = false;
    }

    private void pauseSession() {
        if (this.eventQueue == null) {
            return;
        }
        if (!this.stopped && Bootstrap2.options != null && !Bootstrap2.options.isBackgroundRecordingEnabled()) {
            this.hookScheduler.run();
            this.sendTypedEvent(4);
            this.eventQueue.flush();
            this.hookScheduler.pause();
            if (this.logReader != null) {
                this.logReader.pause();
            }
        }
        this.stopped = true;
    }

    public static void onLocationChanged(final Location location) {
        final Bootstrap2 instance = getInstance();
        // options is null until a session asset has loaded; location updates before then are
        // dropped.
        if (instance.options == null) {
            return;
        }
        if (!instance.options.isLocationEnabled()) {
            return;
        }
        if (instance.locationMonitor == null) {
            return;
        }
        instance.locationMonitor.onLocationChanged(location);
    }

    public static boolean isTaskRoot(final Activity activity) {
        return getInstance().isMainActivity(activity);
    }

    private static void hookVisibility() {
    }

    public void onViewTouch(final View view, final MotionEvent motionEvent) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(4);
        hashMap.put("t", 0);
        hashMap.put("act", motionEvent.getAction());
        // Raw screen coordinates are truncated; for example, 540.7 becomes 540.
        hashMap.put("x", (int)motionEvent.getRawX());
        hashMap.put("y", (int)motionEvent.getRawY());
        final Event sessionEvent = new Event(3, hashMap);
        this.eventQueue.addEvent(sessionEvent);
    }

    private static JSONObject buildDeviceData(final Context context) {
        final JSONObject jsonObject = new JSONObject();
        // Every value is stored as a string. An exception stops the filling but keeps the keys
        // already written, so the result may be partial but is never null.
        try {
            final DeviceInfo deviceInfo = new DeviceInfo();
            final int cpuCores = deviceInfo.getCpuCores();
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            final int widthPixels = displayMetrics.widthPixels;
            final int heightPixels = displayMetrics.heightPixels;
            final int densityDpi = displayMetrics.densityDpi;
            jsonObject.put("product", Build.PRODUCT);
            jsonObject.put("deviceModel", Build.MODEL);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("bootloader", Build.BOOTLOADER);
            jsonObject.put("board", Build.BOARD);
            jsonObject.put("deviceId", Build.ID);
            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("display", Build.DISPLAY);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("osRelease", Build.VERSION.RELEASE);
            jsonObject.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.put("screenWidth", String.valueOf(widthPixels));
            jsonObject.put("screenHeight", String.valueOf(heightPixels));
            jsonObject.put("screenDensity", String.valueOf(densityDpi));
            jsonObject.put("cpuCores", String.valueOf(cpuCores));
            jsonObject.put("abi", Build.CPU_ABI);
            jsonObject.put("abi2", Build.CPU_ABI2);
            jsonObject.put("memorySize", String.valueOf(deviceInfo.getMemorySize()));
            jsonObject.put("osVersion", System.getProperty("os.version"));
            jsonObject.put("isRoot", String.valueOf(DeviceInfo.isRooted()));
            jsonObject.put("localeCountry", Locale.getDefault().getCountry());
            jsonObject.put("localeLanguage", Locale.getDefault().getLanguage());
        }
        catch (Exception ex) {}
        return jsonObject;
    }

    private void sendTypedEvent(final int i) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(1);
        hashMap.put("type", i);
        this.eventQueue.addEvent(new Event(16, hashMap));
    }

    private void buildExpired(final Activity activity) {
        if (this.expiration != null) {
            try {
                this.expiration.show(activity);
                // Both fields are cleared only after show returns. A throwing show leaves them
                // set, so a later call tries again.
                this.session = null;
                this.expiration = null;
            }
            catch (Throwable t) {
                Log.w("TESTFAIRYSDK", "BuildExpired Throwable", t);
            }
        }
    }

    static void logVerbose(final String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    static void logError(final String msg, final Throwable thr) {
        Log.e("TESTFAIRYSDK", msg, thr);
    }

    private void installHooks() {
        logVerbose("Installing hooks");
        if (Bootstrap2.options.isCpuEnabled()) {
            final com.lanviza.collector.CpuMonitor cpuMonitor = new com.lanviza.collector.CpuMonitor(this.eventQueue);
            this.hookScheduler.add(cpuMonitor);
        }
        if (Bootstrap2.options.isNetworkTrafficEnabled()) {
            this.trafficMonitor = new com.lanviza.collector.TrafficMonitor(this.eventQueue);
            this.hookScheduler.add(this.trafficMonitor);
        }
        if (Bootstrap2.options.isMemoryEnabled()) {
            final com.lanviza.collector.MemoryMonitor memoryMonitor = new com.lanviza.collector.MemoryMonitor(this.eventQueue, this.activityManager);
            this.hookScheduler.add(memoryMonitor);
        }
        final com.lanviza.collector.ActivityTaskCollector activityTaskCollector = new com.lanviza.collector.ActivityTaskCollector(this.eventQueue, this.activityManager, this.packageManager);
        this.hookScheduler.add(activityTaskCollector);
        if (Bootstrap2.options.isPhoneSignalEnabled()) {
            final com.lanviza.collector.SignalMonitor signalMonitor = new com.lanviza.collector.SignalMonitor(this.eventQueue, this.telephonyManager);
            this.hookScheduler.add(signalMonitor);
        }
        final com.lanviza.collector.OperatorMonitor operatorMonitor = new com.lanviza.collector.OperatorMonitor(this.eventQueue, this.telephonyManager);
        this.hookScheduler.add(operatorMonitor);
        if (Bootstrap2.options.isLocationEnabled()) {
            this.locationMonitor = new com.lanviza.collector.LocationCollector(this.eventQueue, this.locationManager);
            this.hookScheduler.add(this.locationMonitor);
        }
        if (Bootstrap2.options.isWifiEnabled()) {
            final com.lanviza.collector.WifiMonitor wifiMonitor = new com.lanviza.collector.WifiMonitor(this.eventQueue, com.lanviza.network.NetworkUtils.getWifiManager());
            this.hookScheduler.add(wifiMonitor);
        }
        if (Bootstrap2.options.isAppStateEnabled()) {
            final com.lanviza.collector.AppStateMonitor appStateMonitor = new com.lanviza.collector.AppStateMonitor(this.eventQueue, Bootstrap2.APP_STATE_PROVIDER);
            this.hookScheduler.add(appStateMonitor);
        }
        final com.lanviza.collector.HeapMonitor heapMonitor = new com.lanviza.collector.HeapMonitor(this.eventQueue);
        this.hookScheduler.add(heapMonitor);
        Bootstrap2.options.isFeedbackEnabled();
        final Timer timer = new Timer("lanviza-recorder");
        timer.schedule(new ExpirationCheckTask(this, (byte) 0), 0L, 1_000L);
        this.screenshotTask = new com.lanviza.screenshot.ScreenshotTask(this.eventQueue, Bootstrap2.options, Bootstrap2.APP_STATE_PROVIDER, new NoOpStateListener(this));
        timer.schedule(this.screenshotTask, 0L, 250L);
        timer.schedule(this.hookScheduler, 0L, 1_000L);
        timer.schedule(new StatsTask(this), 0L, 1_000L);
        timer.schedule(new HeartbeatTask(this), 0L, 60_000L);
        timer.schedule(new PeriodicTask(this), 5_000L);
        if (Bootstrap2.options.getMaxSessionDuration() != -1L) {
            timer.schedule(this.sessionTimeoutTask, Bootstrap2.options.getMaxSessionDuration());
        }
        final HandlerThread handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();
        screenshotHandler = new Handler(handlerThread.getLooper());
    }


    private void startAudioRecording() {
        try {
            int minBufferSize = 0;
            InstrAudioRecord audioRecord = null;
            int sampleRate;
            // Tries 11,025, 22,050 and 44,100 Hz in turn. The break skips the shift, so sampleRate
            // keeps the rate that succeeded. If all three fail, audioRecord ends up null.
            for (sampleRate = 11_025; sampleRate <= 44_100; sampleRate <<= 1) {
                minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.d("TESTFAIRYSDK", "For mic, our buffer will be " + minBufferSize + " bytes in size");
                audioRecord = new InstrAudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.d("TESTFAIRYSDK", "AudioRecord object allocated");
                    break;
                }
                Log.d("TESTFAIRYSDK", "Could not initialize AudioRecord object at " + sampleRate + " hz");
                audioRecord = null;
            }
            if (audioRecord == null) {
                Log.e("TESTFAIRYSDK", "Could not initialize AudioRecord instance at any samplerate");
                return;
            }
            audioRecord.startRecording();
            // Worked example for the timer period: at 11,025 Hz, 2 * (11,025 << 1) is 44,100. With
            // a 4,096-byte buffer, 44,100 / 4,096 truncates to 10, so the sampler runs every 1,000
            // / 10 = 100 ms.
            new Timer().schedule(new AudioRecordingTask(this, audioRecord, minBufferSize), 0L, 1_000 / (int)((float)(2 * (sampleRate << 1)) / minBufferSize));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The instance is built lazily, and the lock makes concurrent first calls construct only one.
     * Construction installs the crash handler, so the first call has that side effect.
     */
    public static Bootstrap2 getInstance() {
        if (Bootstrap2.INSTANCE == null) {
            synchronized (Bootstrap2.lock) {
                if (Bootstrap2.INSTANCE == null) {
                    Bootstrap2.INSTANCE = new Bootstrap2();
                }
            }
        }
        return Bootstrap2.INSTANCE;
    }

    private void onDataNetworkAvailable() {
        // Edge-triggered: only a change of state emits event 15. Coming back online also flushes
        // events that queued while offline.
        if (this.dataNetworkAvailable) {
            return;
        }
        this.dataNetworkAvailable = true;
        final HashMap<String, String> hashMap = new HashMap<String, String>(2);
        hashMap.put("data", "true");
        final Event sessionEvent = new Event(15, hashMap);
        this.eventQueue.addEvent(sessionEvent);
        Log.d("TESTFAIRYSDK", "Data network is available again");
        this.eventQueue.flush();
    }

    final void onDataNetworkUnavailable() {
        // Going offline does not flush. dataNetworkAvailable starts true, so the first loss of
        // connection is always reported.
        if (!this.dataNetworkAvailable) {
            return;
        }
        this.dataNetworkAvailable = false;
        final HashMap<String, String> hashMap = new HashMap<String, String>(2);
        hashMap.put("data", "false");
        final Event sessionEvent = new Event(15, hashMap);
        this.eventQueue.addEvent(sessionEvent);
        Log.d("TESTFAIRYSDK", "Data network is unavailable");
    }

    private void resendPrevious(final com.lanviza.screenshot.JsonUtils screenshot) {
        try {
            logVerbose("Resending previous screenshot");
            final com.lanviza.api.ApiClient apiClient = new com.lanviza.api.ApiClient(this.session.getValue());
            apiClient.uploadScreenshot(screenshot.values, screenshot.data, screenshot.callback);
        }
        catch (Throwable t) {
            Log.e("TESTFAIRYSDK", com.lanviza.Constants.RESEND_FAILED);
            this.resetCaptureState();
        }
    }

    public void sendFrontCameraCapture(final long timestamp, final Bitmap bitmap) {
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return;
        }
        // Nothing is uploaded while the app is not active.
        try {
            final HashMap<String, String> hashMap = new HashMap<String, String>(8);
            hashMap.put("sessionToken", this.session.getName());
            hashMap.put("timestamp", String.valueOf(timestamp));
            hashMap.put("type", String.valueOf(1));
            // Post-increment, so the first frame carries seq "0".
            hashMap.put("seq", String.valueOf(this.frameSequence++));
            new com.lanviza.api.ApiClient(this.session.getValue()).uploadScreenshot(hashMap, com.lanviza.util.BitmapUtils.toJpegBytes(bitmap, 60), new com.lanviza.http.ResponseCallback());
        }
        catch (Throwable t) {
            Log.e("TESTFAIRYSDK", "Exception", t);
        }
    }

    private void clearCapturing() {
        this.capturing = false;
        System.currentTimeMillis();
    }

    final void resetCaptureState() {
        this.lastBitmap = null;
        this.frameBuffer = null;
        this.capturing = false;
        System.currentTimeMillis();
    }

    private String getCurrentActivityName() {
        return this.currentActivityName;
    }

    private static void hookToast() {
    }

    private static AlertDialog showDialog(final AlertDialog.Builder builder) {
        return builder.show();
    }

    public static void oTFPC(final String s) {
        // Called only for its side effect: the first call builds the singleton and installs its
        // crash handler.
        getInstance();
        if (s == null) {
            return;
        }
        Log.d("lanviza-checkpoint", s);
    }

    public static void oTFL(final String s) {
        getInstance();
        if (s == null) {
            return;
        }
        Log.d("testflight", s);
    }

    public static void oCIV(final View touchRoot) {
        final Bootstrap2 instance = getInstance();
        instance.touchRoot = new WeakReference(touchRoot);
    }

    public static Activity filterLanviZaActivity(final Activity activity) {
        if (activity == null) {
            return null;
        }
        // The SDK's own screens are ignored, so opening them does not initialize, start monitoring
        // or count as an app screen.
        if (activity instanceof AutoUpdateActivity || activity instanceof ProvideFeedbackActivity || activity instanceof WelcomeActivity) {
            return null;
        }
        return activity;
    }

    public static void oUR() {
        final Bootstrap2 instance = getInstance();
        ++instance.frameCounter;
        if (!instance.options.isVideoEnabled()) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - instance.lastCaptureTime < instance.options.getScreenshotInterval()) {
            return;
        }
        final EGL10 egl10 = (EGL10)EGLContext.getEGL();
        final EGLDisplay eglGetDisplay = egl10.eglGetCurrentDisplay();
        if (eglGetDisplay == EGL10.EGL_NO_DISPLAY) {
            return;
        }
        // A capture already in progress makes this frame skip; the interval check above limits how
        // often captures happen at all.
        if (instance.capturing || instance.capturingFrame) {
            return;
        }
        // Cleared in finally, so a failed read never blocks later frames.
        instance.capturingFrame = true;
        try {
            final EGLSurface eglGetCurrentSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
            final int queryWidth = queryWidth(egl10, eglGetDisplay, eglGetCurrentSurface);
            final int queryHeight = queryHeight(egl10, eglGetDisplay, eglGetCurrentSurface);
            final GL10 gl10 = (GL10)egl10.eglGetCurrentContext().getGL();
            // Buffers are rebuilt when the surface size changes or when they were never allocated.
            if (instance.frameWidth != queryWidth || instance.frameHeight != queryHeight || instance.pixels == null || instance.pixelBuffer == null) {
                instance.frameWidth = queryWidth;
                instance.frameHeight = queryHeight;
                instance.pixels = new int[instance.frameWidth * instance.frameHeight];
                instance.pixelBuffer = IntBuffer.wrap(instance.pixels);
            }
            gl10.glReadPixels(0, 0, instance.frameWidth, instance.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, instance.pixelBuffer);
            com.lanviza.util.BitmapUtils.flipVertically(instance.pixels, instance.frameWidth, instance.frameHeight);
            final Bitmap bitmap = Bitmap.createBitmap(instance.pixels, queryWidth, queryHeight, Bitmap.Config.ARGB_8888);
            instance.screenshotTask.onFrameAvailable(bitmap);
            instance.lastCaptureTime = System.currentTimeMillis();
        }
        catch (Throwable t) {}
        finally {
            instance.capturingFrame = false;
        }
    }

    private void captureFrame() {
        ++this.frameCounter;
        if (!this.options.isVideoEnabled()) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.lastCaptureTime < this.options.getScreenshotInterval()) {
            return;
        }
        final EGL10 egl10 = (EGL10)EGLContext.getEGL();
        final EGLDisplay eglGetDisplay = egl10.eglGetCurrentDisplay();
        if (eglGetDisplay == EGL10.EGL_NO_DISPLAY) {
            return;
        }
        if (this.capturing || this.capturingFrame) {
            return;
        }
        this.capturingFrame = true;
        try {
            final EGLSurface eglGetCurrentSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
            final int queryWidth = queryWidth(egl10, eglGetDisplay, eglGetCurrentSurface);
            final int queryHeight = queryHeight(egl10, eglGetDisplay, eglGetCurrentSurface);
            final GL10 gl10 = (GL10)egl10.eglGetCurrentContext().getGL();
            if (this.frameWidth != queryWidth || this.frameHeight != queryHeight || this.pixels == null || this.pixelBuffer == null) {
                this.frameWidth = queryWidth;
                this.frameHeight = queryHeight;
                this.pixels = new int[this.frameWidth * this.frameHeight];
                this.pixelBuffer = IntBuffer.wrap(this.pixels);
            }
            gl10.glReadPixels(0, 0, this.frameWidth, this.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.pixelBuffer);
            com.lanviza.util.BitmapUtils.flipVertically(this.pixels, this.frameWidth, this.frameHeight);
            final Bitmap bitmap = Bitmap.createBitmap(this.pixels, queryWidth, queryHeight, Bitmap.Config.ARGB_8888);
            this.screenshotTask.onFrameAvailable(bitmap);
            this.lastCaptureTime = System.currentTimeMillis();
        }
        catch (Throwable t) {}
        finally {
            this.capturingFrame = false;
        }
    }

    public static String[] aml(final String[] array) {
        final LinkedList<String> list = new LinkedList<String>();
        for (final String s : array) {
            // Every entry equal to the session asset name is dropped and the rest keep their
            // order. The returned listing never shows that file.
            if (s.equals("lanviza_session.json")) {
                Log.v("TESTFAIRYSDK", "Removing " + s + " from assets list");
            }
            else {
                list.add(s);
            }
        }
        return list.toArray(new String[0]);
    }

    public static void LDWBU(final WebView view, final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        final Bootstrap2 instance = getInstance();
        // Matches only a single line with at least one character both before
        // ";AFMA_OpenNativeApp('" and after the closing parenthesis. The quoted argument must be
        // non-empty and hold no single quote. Dot does not match a newline, so multi-line data
        // never matches.
        final Matcher matcher = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$").matcher(data);
        if (!matcher.matches()) {
            return;
        }
        final String decodedUrl = com.lanviza.crash.CrashReportStore.decodeHexEscapes(matcher.group(1));
        // Weakly keyed by view, so the entry disappears once the WebView is collected.
        instance.webViewUrls.put(view, decodedUrl);
    }

    public static void onPreviewFrame(final byte[] array, final Camera camera) {
        getInstance();
    }

    public static void onShow(final Object o) {
        getInstance();
    }

    public static AlertDialog onShow(final AlertDialog.Builder builder) {
        getInstance();
        return builder.show();
    }

    public static void sendAnalyticsEvent(final Map analyticsEvent) {
        getInstance().analyticsTracker.sendEvent(analyticsEvent);
    }

    public static void setAnalyticsScreenName(final String screenName) {
        final com.lanviza.analytics.AnalyticsTracker analyticsTracker = getInstance().analyticsTracker;
        com.lanviza.analytics.AnalyticsTracker.setScreenName(screenName);
    }

    public static void sendMixpanelEvent(final Object o, final String eventName, final Object properties) {
        getInstance().mixpanelTracker.sendEvent(eventName, properties);
    }

    public static void sendMixpanelMapEvent(final Object o, final String s, final Object o2) {
        final com.lanviza.analytics.MixpanelTracker mixpanelTracker = getInstance().mixpanelTracker;
        mixpanelTracker.sendEvent(s, (o2 != null) ? new JSONObject((Map)o2) : null);
    }

    public static void sendNewrelicEvent(final String eventName) {
        getInstance().newRelicTracker.recordAction(eventName);
    }

    public static void recordMetricNewrelicEvent(final String name, final String category, final int count, final double total, final double min, final Object containerObject1, final Object containerObject2) {
        getInstance().newRelicTracker.recordMetric(name, category, count, total, min, containerObject1, containerObject2);
    }

    /**
     * Weakly keyed, so a renderer entry disappears once its view is collected.
     */
    public static void glSurfaceViewSetRenderer(final GLSurfaceView key, final GLSurfaceView.Renderer value) {
        final Bootstrap2 instance = getInstance();
        instance.glRenderers.put(key, value);
    }

    public static GL10 onGlSurfaceDraw(final GLSurfaceView.Renderer renderer, final GL10 gl10) {
        final Bootstrap2 instance = getInstance();
        return instance.captureGl(gl10);
    }

    /**
     * The reported GL surface size sets up the shared pixel buffers that captureGl reads into.
     */
    public static void onGlSurfaceChanged(final GL10 gl10, final int n, final int n2) {
        final Bootstrap2 instance = getInstance();
        instance.resizeBuffers(n, n2);
    }

    public static void onCoronaSurfaceChanged(final GL10 gl10, final int n, final int n2) {
        final Bootstrap2 instance = getInstance();
        instance.resizeBuffers(n, n2);
    }

    public static SurfaceHolder onSurfaceViewCreated(final SurfaceView key, final SurfaceHolder surfaceHolder) {
        final Bootstrap2 instance = getInstance();
        if (surfaceHolder == null) {
            return null;
        }
        // Holders are wrapped only while video is on and the app is active. Otherwise the original
        // holder is returned unchanged.
        if (!instance.options.isVideoEnabled()) {
            return surfaceHolder;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return surfaceHolder;
        }
        final BitmapSurfaceHolder e = new BitmapSurfaceHolder(surfaceHolder);
        // Stored under the view's own holder so onSurfaceViewOnDraw can find the wrapper through
        // getHolder().
        instance.surfaceHolders.put(key.getHolder(), e);
        return e;
    }

    public static SurfaceHolder onSurfaceViewChanged(final SurfaceView key, final SurfaceHolder surfaceHolder, final int n, final int n2, final int n3) {
        final Bootstrap2 instance = getInstance();
        if (surfaceHolder == null) {
            return null;
        }
        if (!instance.options.isVideoEnabled()) {
            return surfaceHolder;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return surfaceHolder;
        }
        BitmapSurfaceHolder e = (BitmapSurfaceHolder)instance.surfaceHolders.get(surfaceHolder);
        if (e == null) {
            e = new BitmapSurfaceHolder(surfaceHolder);
            instance.surfaceHolders.put(key.getHolder(), e);
        }
        return e;
    }

    public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewCreated(final SurfaceHolder key) {
        final Bootstrap2 instance = getInstance();
        if (key == null) {
            return null;
        }
        if (!instance.options.isVideoEnabled()) {
            return key;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return key;
        }
        final BitmapSurfaceHolder value = new BitmapSurfaceHolder(key);
        instance.surfaceHolders.put(key, value);
        return value;
    }

    public static void onSurfaceViewOnDraw(final SurfaceView surfaceView, final Canvas canvas) {
        final Bootstrap2 instance = getInstance();
        // A view that was never wrapped has no entry, and nothing is mirrored for it.
        final BitmapSurfaceHolder surfaceHolder = (BitmapSurfaceHolder)instance.surfaceHolders.get(surfaceView.getHolder());
        if (surfaceHolder == null) {
            return;
        }
        surfaceHolder.drawMirror(canvas);
    }

    public static void onServiceCreate(final Service service) {
        Log.d("TESTFAIRYSDK", "onServiceCreate " + service.getClass().getName());
        // Services initialize with the application context, which is not an Activity, so this path
        // never registers lifecycle callbacks.
        getInstance().initialize(service.getApplicationContext());
    }

    public static void onActivityCreated(final Activity activity) {
        final Bootstrap2 instance = getInstance();
        final Activity filterLanviZaActivity = filterLanviZaActivity(activity);
        if (filterLanviZaActivity == null) {
            return;
        }
        instance.initialize(filterLanviZaActivity);
        instance.startMonitoring();
    }

    public static void onActivityResumed(final Activity activity) {
        final Bootstrap2 instance = getInstance();
        final Activity filterLanviZaActivity = filterLanviZaActivity(activity);
        if (filterLanviZaActivity == null) {
            return;
        }
        // initialize must come before startMonitoring, because startMonitoring reads the static
        // options that initialize loads from the session asset. Both return early after their
        // first run, so every resume may call them.
        instance.initialize(filterLanviZaActivity);
        instance.startMonitoring();
        instance.currentActivityName = filterLanviZaActivity.getClass().getName();
        instance.notifyActivityChanged();
        // The activity is held weakly so the singleton never keeps a finished activity alive.
        instance.activityRef = new WeakReference(filterLanviZaActivity);
        // Event 5 is sent and the monitors resumed only on a stopped-to-running transition, and
        // only when background recording is off. stopped starts true, so the first resume also
        // counts once options are loaded.
        if (instance.stopped && instance.options != null && !instance.options.isBackgroundRecordingEnabled()) {
            if (instance.eventQueue != null) {
                instance.sendTypedEvent(5);
            }
            instance.hookScheduler.resume();
            if (instance.logReader != null) {
                instance.logReader.unpause();
            }
        }
        instance.stopped = false;
        logVerbose("onActivityResumed " + instance.currentActivityName);
        instance.registerBatteryReceiver(filterLanviZaActivity);
        instance.startShakeListener(filterLanviZaActivity);
    }

    public static void onActivityPaused(final Activity activity) {
        final Bootstrap2 instance = getInstance();
        // Clearing the reference here is what lets onActivityStop tell leaving the app apart from
        // switching between its activities. The dialog reference is dropped with the paused
        // activity.
        instance.activityRef = null;
        com.lanviza.DialogHelper.dismissDialog(instance.dialog);
        instance.dialog = null;
        instance.unregisterBatteryReceiver(activity);
        instance.stopShakeListener(activity);
    }

    public static void onActivityStop(final Activity activity) {
        final Bootstrap2 instance = getInstance();
        // activityRef is non-null only if some activity resumed after the last pause. In that case
        // the app has only moved between its own activities, and this stop must not end the
        // session.
        if (instance.activityRef != null) {
            return;
        }
        if (instance.eventQueue == null) {
            return;
        }
        // The scheduler runs once more so the last samples are taken before the pause event. The
        // flush sends queued events out before the monitors and log reader go quiet. Event type 4
        // here pairs with type 5 on resume.
        if (!instance.stopped && instance.options != null && !instance.options.isBackgroundRecordingEnabled()) {
            instance.hookScheduler.run();
            instance.sendTypedEvent(4);
            instance.eventQueue.flush();
            instance.hookScheduler.pause();
            if (instance.logReader != null) {
                instance.logReader.pause();
            }
        }
        instance.stopped = true;
    }

    public static void onBackPressed(final Activity activity) {
        getInstance();
    }

    public static void oTE(final View key, final MotionEvent motionEvent) {
        final Bootstrap2 instance = getInstance();
        if (instance.touchRoot == null) {
            return;
        }
        final View view = (View)instance.touchRoot.get();
        if (view == null) {
            return;
        }
        View view2;
        // Climbs until getRootView returns the view itself. The touch is recorded only if the
        // touched view lies under that root.
        for (view2 = view; view2.getRootView() != null && view2 != view2.getRootView(); view2 = view2.getRootView()) {}
        if (!com.lanviza.view.ViewTreeUtils.isDescendantOf(view2, key)) {
            return;
        }
        instance.recordTouch(motionEvent);
    }

    public static void onDispatchTouchEvent(final MotionEvent motionEvent) {
        getInstance().recordTouch(motionEvent);
    }

    public static void onDispatchKeyEvent(final KeyEvent keyEvent) {
        final Bootstrap2 instance = getInstance();
        try {
            // Key events share event type 3 with touches; "t" is 1 for a key and 0 for a touch.
            final HashMap<String, Integer> hashMap = new HashMap<String, Integer>(4);
            hashMap.put("t", 1);
            hashMap.put("act", keyEvent.getAction());
            hashMap.put("kc", keyEvent.getKeyCode());
            instance.eventQueue.addEvent(new Event(3, hashMap));
        }
        catch (Exception ex) {}
    }

    public static void startActivity(final Activity activity, final Intent intent) {
        getInstance();
    }

    public static void startActivityForResult(final Activity activity, final Intent intent, final int n) {
        final Bootstrap2 instance = getInstance();
        if (intent == null) {
            return;
        }
        // Intents without an action are not recorded.
        if (intent.getAction() == null) {
            return;
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put(com.lanviza.Constants.ACTIVITY_NAME, activity.getClass().getName());
        hashMap.put(com.lanviza.Constants.REQUEST_CODE, n);
        hashMap.put(com.lanviza.Constants.INTENT_TYPE, intent.getType());
        hashMap.put(com.lanviza.Constants.INTENT_ACTION, intent.getAction());
        try {
            hashMap.put(com.lanviza.Constants.CATEGORIES, com.lanviza.screenshot.JsonUtils.setToJsonArray(intent.getCategories()));
            hashMap.put(com.lanviza.Constants.EXTRAS, com.lanviza.screenshot.JsonUtils.bundleToJson(intent.getExtras()));
            hashMap.put(com.lanviza.Constants.RESOLVED_ACTIVITIES, com.lanviza.screenshot.JsonUtils.listToJsonArray(instance.resolveIntentActivities(activity, intent)));
        }
        catch (JSONException ex) {
            Log.e("TESTFAIRYSDK", "Could not serialize", ex);
        }
        instance.eventQueue.addEvent(new Event(9, hashMap));
    }

    public static void onFragmentResumed(final Object o) {
        final Bootstrap2 instance = getInstance();
        instance.currentActivityName = o.getClass().getName();
        instance.notifyActivityChanged();
    }

    private void recordWebViewUrl(final WebView key, final String s) {
        final Matcher matcher = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$").matcher(s);
        if (!matcher.matches()) {
            return;
        }
        final String urlDecode = com.lanviza.crash.CrashReportStore.decodeHexEscapes(matcher.group(1));
        this.webViewUrls.put(key, urlDecode);
    }

    private boolean isMainActivity(final Activity activity) {
        try {
            // A null mainActivityName throws here and yields false. Anonymous classes have a null
            // canonical name and never match.
            return this.mainActivityName.equals(activity.getClass().getCanonicalName());
        }
        catch (Exception ex) {
            return false;
        }
    }

    private void onFragmentNameChanged(final Object o) {
        this.currentActivityName = o.getClass().getName();
        this.notifyActivityChanged();
    }

    private void notifyActivityChanged() {
        if (this.currentActivityName == null) {
            return;
        }
        // Consecutive identical names are dropped, so resuming the same activity or fragment emits
        // no event 18. lastActivityName starts empty, so the first real name is always reported.
        if (this.currentActivityName.equals(this.lastActivityName)) {
            return;
        }
        this.lastActivityName = this.currentActivityName;
        final HashMap<String, String> hashMap = new HashMap<String, String>(2);
        hashMap.put("name", this.currentActivityName);
        final Event sessionEvent = new Event(18, hashMap);
        this.eventQueue.addEvent(sessionEvent);
    }

    private static void logCheckpoint(final String s) {
        if (s == null) {
            return;
        }
        Log.d("lanviza-checkpoint", s);
    }

    private static void logTestFlight(final String s) {
        if (s == null) {
            return;
        }
        Log.d("testflight", s);
    }

    public List resolveIntentActivities(final Context context, final Intent intent) {
        final ArrayList<String> list = new ArrayList<String>();
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
        if (queryIntentActivities == null) {
            return list;
        }
        // Collects application labels, not activity names. Several activities of one app give
        // repeated labels. The list is empty when nothing resolves.
        for (final ResolveInfo resolveInfo : queryIntentActivities) {
            list.add(resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString());
        }
        return list;
    }

    private static void hookWindow() {
    }

    private void recordActivityStart(final Activity activity, final Intent intent, final int n) {
        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();

        hashMap.put(com.lanviza.Constants.ACTIVITY_NAME, activity.getClass().getName());
        hashMap.put(com.lanviza.Constants.REQUEST_CODE, n);
        hashMap.put(com.lanviza.Constants.INTENT_TYPE, intent.getType());
        hashMap.put(com.lanviza.Constants.INTENT_ACTION, intent.getAction());
        try {
            hashMap.put(com.lanviza.Constants.CATEGORIES, com.lanviza.screenshot.JsonUtils.setToJsonArray(intent.getCategories()));
            hashMap.put(com.lanviza.Constants.EXTRAS, com.lanviza.screenshot.JsonUtils.bundleToJson(intent.getExtras()));
            hashMap.put(com.lanviza.Constants.RESOLVED_ACTIVITIES, com.lanviza.screenshot.JsonUtils.listToJsonArray(this.resolveIntentActivities(activity, intent)));
        }
        catch (JSONException ex) {
            Log.e("TESTFAIRYSDK", "Could not serialize", ex);
        }
        this.eventQueue.addEvent(new Event(9, hashMap));
    }

    private static void hookExceptions() {
    }

    private void setTouchRoot(final View view) {
        this.touchRoot = new WeakReference(view);
    }

    private boolean isTouchRootShown() {
        return this.touchRoot != null && this.touchRoot.get() != null && ((View)this.touchRoot.get()).isShown();
    }

    private void recordTouch(final MotionEvent e) {
        try {
            final HashMap<String, Object> hashMap = new HashMap<String, Object>(4);
            hashMap.put("t", 0);
            hashMap.put("act", e.getAction());
            hashMap.put("x", (int)e.getRawX());
            hashMap.put("y", (int)e.getRawY());
            this.eventQueue.addEvent(new Event(3, hashMap));
        }
        catch (Exception ex) {}
    }

    private void recordKey(final KeyEvent keyEvent) {
        try {
            final HashMap<String, Integer> hashMap = new HashMap<String, Integer>(4);
            hashMap.put("t", 1);
            hashMap.put("act", keyEvent.getAction());
            hashMap.put("kc", keyEvent.getKeyCode());
            this.eventQueue.addEvent(new Event(3, hashMap));
        }
        catch (Exception e) {}
    }

    private void onTouchInside(final View view, final MotionEvent motionEvent) {
        if (this.touchRoot == null) {
            return;
        }
        final View view2 = (View)this.touchRoot.get();
        if (view2 == null) {
            return;
        }
        View view3;
        for (view3 = view2; view3.getRootView() != null && view3 != view3.getRootView(); view3 = view3.getRootView()) {}
        if (!com.lanviza.view.ViewTreeUtils.isDescendantOf(view3, view)) {
            return;
        }
        this.recordTouch(motionEvent);
    }

    private SurfaceHolder wrapHolder(final SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            return null;
        }
        if (!this.options.isVideoEnabled()) {
            return surfaceHolder;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return surfaceHolder;
        }
        BitmapSurfaceHolder e = (BitmapSurfaceHolder)this.surfaceHolders.get(surfaceHolder);
        if (e == null) {
            e = new BitmapSurfaceHolder(surfaceHolder);
            this.surfaceHolders.put(surfaceHolder, e);
        }
        return e;
    }

    private SurfaceHolder wrapHolderAlt(final SurfaceHolder key) {
        if (key == null) {
            return null;
        }
        if (!this.options.isVideoEnabled()) {
            return key;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return key;
        }
        final BitmapSurfaceHolder value = new BitmapSurfaceHolder(key);
        this.surfaceHolders.put(key, value);
        return value;
    }

    private SurfaceHolder wrapSurfaceHolder(final SurfaceView key, final SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            return null;
        }
        if (!this.options.isVideoEnabled()) {
            return surfaceHolder;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return surfaceHolder;
        }
        final BitmapSurfaceHolder e = new BitmapSurfaceHolder(surfaceHolder);
        this.surfaceHolders.put(key.getHolder(), e);
        return e;
    }

    private SurfaceHolder wrapSurfaceHolderAlt(final SurfaceView key, final SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            return null;
        }
        if (!this.options.isVideoEnabled()) {
            return surfaceHolder;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return surfaceHolder;
        }
        BitmapSurfaceHolder e = (BitmapSurfaceHolder)this.surfaceHolders.get(surfaceHolder);
        if (e == null) {
            e = new BitmapSurfaceHolder(surfaceHolder);
            this.surfaceHolders.put(key.getHolder(), e);
        }
        return e;
    }

    private void drawSurfaceView(final SurfaceView key, final Canvas canvas) {
        final BitmapSurfaceHolder surfaceHolder = (BitmapSurfaceHolder)this.surfaceHolders.get(key.getHolder());
        if (surfaceHolder == null) {
            return;
        }
        surfaceHolder.drawMirror(canvas);
    }

    /**
     * Buffers are reallocated only when the size changes. For example, 1080 x 1920 gives 2,073,600
     * ints, about 8.3 MB. Catching Throwable also covers OutOfMemoryError here. On failure the
     * sizes drop to zero and the buffers to null, which captureGl treats as no surface.
     */
    private void resizeBuffers(int frameWidth, int frameHeight) {
        try {
            if (this.frameWidth != frameWidth || this.frameHeight != frameHeight) {
                frameWidth = (this.frameWidth = frameWidth);
                frameHeight = (this.frameHeight = frameHeight);
                this.pixels = new int[this.frameWidth * this.frameHeight];
                this.pixelBuffer = IntBuffer.wrap(this.pixels);
            }
        }
        catch (Throwable t) {
            this.frameHeight = 0;
            frameHeight = 0;
            this.frameWidth = frameHeight;
            this.pixels = null;
            this.pixelBuffer = null;
        }
    }

    private boolean isSurfaceTree(final ViewGroup viewGroup) {
        // True only if every leaf under the group is a SurfaceView. A group with no children
        // counts as true.
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            final View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                if (!this.isSurfaceTree((ViewGroup)childAt)) {
                    return false;
                }
            }
            else if (!(childAt instanceof SurfaceView)) {
                return false;
            }
        }
        return true;
    }

    private boolean isDecorSurfaceOnly() {
        final Activity currentActivity = this.currentActivity();
        // With no resumed activity there is no tree to inspect, so the answer is false.
        if (currentActivity == null) {
            return false;
        }
        return this.isSurfaceTree((ViewGroup)currentActivity.getWindow().getDecorView().getRootView());
    }

    private static int queryWidth(final EGL10 egl10, final EGLDisplay eglDisplay, final EGLSurface eglSurface) {
        final int[] value = { 0 };
        egl10.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, value);
        return value[0];
    }

    private static int queryHeight(final EGL10 egl10, final EGLDisplay eglDisplay, final EGLSurface eglSurface) {
        final int[] value = { 0 };
        egl10.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, value);
        return value[0];
    }

    private void captureEgl(final EGL10 egl10, final EGLDisplay eglDisplay, final EGLSurface eglSurface) {
        ++this.frameCounter;
        try {
            if (!this.options.isVideoEnabled()) {
                return;
            }
            // In connection-required mode with no connection, the network is reported as gone and
            // the frame is skipped.
            if (this.options.isConnectionRequired() && !com.lanviza.network.NetworkUtils.isConnected()) {
                this.onDataNetworkUnavailable();
                return;
            }
            if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
                return;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - this.lastCaptureTime < this.options.getScreenshotInterval()) {
                return;
            }
            if (this.capturing || this.capturingFrame) {
                return;
            }
            this.capturingFrame = true;
            final GL10 gl10 = (GL10)egl10.eglGetCurrentContext().getGL();
            final int queryWidth = queryWidth(egl10, eglDisplay, eglSurface);
            final int queryHeight = queryHeight(egl10, eglDisplay, eglSurface);
            if (this.frameWidth != queryWidth || this.frameHeight != queryHeight) {
                this.frameWidth = queryWidth;
                this.frameHeight = queryHeight;
                this.pixels = new int[this.frameWidth * this.frameHeight];
                this.pixelBuffer = IntBuffer.wrap(this.pixels);
            }
            final long currentTimeMillis2 = System.currentTimeMillis();
            gl10.glReadPixels(0, 0, this.frameWidth, this.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.pixelBuffer);
            this.timingStats.readTime += System.currentTimeMillis() - currentTimeMillis2;
            // Pixels are read here, where the GL context is current. The rest of the work is
            // handed to the screenshot handler thread.
            this.screenshotHandler.post(this.readPixelsRunnable);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void onEglSwapBuffers(final EGL10 egl10, final EGLDisplay eglDisplay, final EGLSurface surface) {
        final Bootstrap2 instance = getInstance();
        ++instance.frameCounter;
        try {
            if (!instance.options.isVideoEnabled()) {
                return;
            }
            if (instance.options.isConnectionRequired() && !com.lanviza.network.NetworkUtils.isConnected()) {
                instance.onDataNetworkUnavailable();
                return;
            }
            if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
                return;
            }
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - instance.lastCaptureTime < instance.options.getScreenshotInterval()) {
                return;
            }
            if (instance.capturing || instance.capturingFrame) {
                return;
            }
            instance.capturingFrame = true;
            final GL10 gl10 = (GL10)egl10.eglGetCurrentContext().getGL();
            final int queryWidth = queryWidth(egl10, eglDisplay, surface);
            final int queryHeight = queryHeight(egl10, eglDisplay, surface);
            if (instance.frameWidth != queryWidth || instance.frameHeight != queryHeight) {
                instance.frameWidth = queryWidth;
                instance.frameHeight = queryHeight;
                instance.pixels = new int[instance.frameWidth * instance.frameHeight];
                instance.pixelBuffer = IntBuffer.wrap(instance.pixels);
            }
            final long currentTimeMillis2 = System.currentTimeMillis();
            gl10.glReadPixels(0, 0, instance.frameWidth, instance.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, instance.pixelBuffer);
            final Bootstrap.FrameTimings timingStats = instance.timingStats;
            timingStats.readTime += System.currentTimeMillis() - currentTimeMillis2;
            instance.screenshotHandler.post(instance.readPixelsRunnable);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void rememberRenderer(final GLSurfaceView key, final GLSurfaceView.Renderer value) {
        this.glRenderers.put(key, value);
    }

    public static GL10 onCoronaSurfaceDraw(final Object o, final GL10 gl10) {
        final Bootstrap2 instance = getInstance();
        instance.captureGl(gl10);
        return gl10;
    }

    private GL10 drawGl(final GL10 gl10) {
        this.captureGl(gl10);
        return gl10;
    }

    private GL10 captureGl(final GL10 gl10) {
        // Both sizes come only from resizeBuffers, which sets them to zero when allocation fails.
        // So these checks also keep glReadPixels from reading into a null pixelBuffer. Until a
        // surface size has arrived, no frame is counted or read.
        if (this.frameWidth <= 0) {
            return gl10;
        }
        if (this.frameHeight <= 0) {
            return gl10;
        }
        ++this.frameCounter;
        if (this.options == null) {
            return gl10;
        }
        if (!this.options.isVideoEnabled()) {
            return gl10;
        }
        if (this.options.isConnectionRequired() && !com.lanviza.network.NetworkUtils.isConnected()) {
            this.onDataNetworkUnavailable();
            return gl10;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return gl10;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - this.lastCaptureTime < this.options.getScreenshotInterval()) {
            return gl10;
        }
        try {
            if (this.capturing || this.capturingFrame) {
                return gl10;
            }
            this.capturingFrame = true;
            // glFinish blocks until earlier GL commands have completed, so the read below sees the
            // finished frame rather than a partly drawn one.
            gl10.glFinish();
            long currentTimeMillis2 = System.currentTimeMillis();
            gl10.glReadPixels(0, 0, this.frameWidth, this.frameHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, this.pixelBuffer);
            this.timingStats.readTime += System.currentTimeMillis() - currentTimeMillis2;
            currentTimeMillis2 = System.currentTimeMillis();
            com.lanviza.util.BitmapUtils.swapRedBlue(this.pixels);
            this.timingStats.convertTime += System.currentTimeMillis() - currentTimeMillis2;
            // lastCaptureTime is stamped only after a successful read and convert. A failed read
            // leaves the old time, so the next frame tries again. The interval counts from the end
            // of this capture, so slow reads push the next one later.
            this.lastCaptureTime = System.currentTimeMillis();
        }
        catch (Exception ex) {
            logError("Exception", ex);
        }
        finally {
            this.capturingFrame = false;
        }
        return gl10;
    }

    public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
        final Bootstrap2 instance = getInstance();
        if (surfaceHolder == null) {
            return null;
        }
        if (!instance.options.isVideoEnabled()) {
            return surfaceHolder;
        }
        if (!Bootstrap2.APP_STATE_PROVIDER.isSessionActive()) {
            return surfaceHolder;
        }
        BitmapSurfaceHolder e = (BitmapSurfaceHolder)instance.surfaceHolders.get(surfaceHolder);
        if (e == null) {
            e = new BitmapSurfaceHolder(surfaceHolder);
            instance.surfaceHolders.put(surfaceHolder, e);
        }
        return e;
    }

    static Event buildTypeEvent(final int i) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(1);
        hashMap.put("type", i);
        return new Event(16, hashMap);
    }

    private void startFeedback() {
        final Activity currentActivity = this.currentActivity();
        if (currentActivity == null) {
            return;
        }
        // Elapsed seconds since monitoring started; for example, 90,500 ms gives 90.5.
        final float n = (System.currentTimeMillis() - Bootstrap2.startTime) / 1_000.0f;
        final Intent intent = new Intent(currentActivity, ProvideFeedbackActivity.class);
        // Requires a resumed activity and a non-null session.
        intent.putExtra(com.lanviza.Constants.SESSION_TOKEN, this.session.getName());
        intent.putExtra(com.lanviza.Constants.SESSION_DURATION, n);
        intent.putExtra(com.lanviza.Constants.FEEDBACK_OPTIONS, this.options.toString());
        intent.putExtra(com.lanviza.Constants.SERVER_ENDPOINT, this.getSessionAsset().getServerEndpoint());
        currentActivity.startActivity(intent);
    }

    private static void hookBitmap() {
    }

    private void resetTimings() {
        this.timingStats.totalTime = 0L;
        this.timingStats.readTime = 0L;
        this.timingStats.convertTime = 0L;
    }

    void sendCorrelation() {
        if (this.correlationId == null) {
            return;
        }
        if (this.correlationSent) {
            return;
        }
        if (this.session == null) {
            return;
        }
        // Marked as sent before the request goes out, so a failed send is never retried. It also
        // needs both a correlation id and a session first.
        this.correlationSent = true;
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("correlationId", this.correlationId);
            final com.lanviza.api.ApiClient apiClient = new com.lanviza.api.ApiClient(this.serverEndpoint);
            final com.lanviza.http.RequestParams requestParams = new com.lanviza.http.RequestParams();
            requestParams.put("data", jsonObject.toString());
            requestParams.put("sessionToken", this.session.getName());
            apiClient.sendTouches(requestParams, new com.lanviza.http.ResponseCallback());
        }
        catch (JSONException ex) {}
    }

    private void sendSessionEnd(final String s) {
        final com.lanviza.api.ApiClient apiClient = new com.lanviza.api.ApiClient(this.serverEndpoint);
        final com.lanviza.http.RequestParams requestParams = new com.lanviza.http.RequestParams();
        requestParams.put("sessionToken", s);
        requestParams.put("endTime", String.valueOf(System.currentTimeMillis()));
        apiClient.sendPing(requestParams, new com.lanviza.http.ResponseCallback());
    }

    private static String takePreviousSessionToken() {
        // Read-and-remove: a token is returned once, then null on later calls. commit writes
        // synchronously before returning.
        final String string = getInstance().getSharedPreferences().getString("previousSessionToken", null);
        final SharedPreferences.Editor edit = getInstance().getSharedPreferences().edit();
        edit.remove("previousSessionToken");
        edit.commit();
        return string;
    }

    private static void savePreviousSessionToken(final String s) {
        final SharedPreferences.Editor edit = getInstance().getSharedPreferences().edit();
        edit.putString("previousSessionToken", s);
        edit.commit();
    }

    private void onLocation(final Location location) {
        if (this.options == null) {
            return;
        }
        if (!this.options.isLocationEnabled()) {
            return;
        }
        if (this.locationMonitor == null) {
            return;
        }
        this.locationMonitor.onLocationChanged(location);
    }

    public static void nop() {
    }

    protected static long getStartTime() {
        return Bootstrap2.startTime;
    }

    /*
     * Entry points of the tasks, listeners and callbacks of this copy.
     */
    final void log(final String msg) {
        logVerbose(msg);
    }

    final void log(final String msg, final Throwable thr) {
        logError(msg, thr);
    }

    final void logInfo(final String msg) {
        logVerbose(msg);
    }

    final Activity getCurrentActivity() {
        return this.currentActivity();
    }

    final void callExpirationChecks(final Activity activity) {
        this.buildExpired(activity);
    }

    final void onDialogAccepted() {
        this.startFeedback();
    }

    final void onFeedbackDialogShown(final Object dialog) {
    }

    final void hookDimStateAfterDelay(final Object dialog) {
        this.onFeedbackDialogShown(dialog);
    }

    final void setFrameCount(final int frameCount) {
        this.frameCounter = frameCount;
    }

    final void resetFps(final int frameCount) {
        this.frameCounter = frameCount;
    }

    final void setCapturing(final boolean capturing) {
        this.capturingFrame = capturing;
    }

    final void setQueueMode(final int type) {
        this.sendTypedEvent(type);
    }

    final void resetScreenshotState() {
        this.clearCapturing();
    }

    final void screenshotUploadFailed() {
        this.onDataNetworkUnavailable();
    }

    final void screenshotUploadSucceeded() {
        this.onDataNetworkAvailable();
    }

    final void sendNextScreenshot() {
        this.resetCaptureState();
    }

    final void onSessionReady() {
        this.sendCorrelation();
    }

    final String getPreviousSessionToken() {
        return takePreviousSessionToken();
    }

    final void sendPreviousSessionEnd(final String sessionToken) {
        this.sendSessionEnd(sessionToken);
    }

    final void onSessionToken(final String sessionToken) {
        savePreviousSessionToken(sessionToken);
    }

    final void startRecording() {
        this.startAudioRecording();
    }

    // The delayed start puts the crash handler back in place, as ReinstallCrashHandlerTask of the
    // canonical copy does; the stats reset clears the frame timings.
    final void runPeriodicWork() {
        this.crashHandler.install();
    }

    final void finishPeriodicWork() {
        this.resetTimings();
    }

    public void setMainActivity(final String mainActivityName) {
        this.mainActivityName = mainActivityName;
    }

    /**
     * The erased, unchecked cast lets any Throwable, checked or not, leave without a throws
     * clause. The RuntimeException return type lets callers write "throw rethrow(e)", so the
     * compiler sees that path end. It never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
