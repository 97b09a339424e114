/*
 * Turns calls from the instrumented host app into recorded session events and ties the pieces
 * together around one process-wide singleton. Lifecycle hooks call initialize, which reads the
 * session asset, options and system services once, and then startSession. startSession schedules
 * the collectors and capture tasks on one Timer and posts DeviceInfoTask to a background looper.
 * The server's reply, handled by serverCallback, creates the session and the event sender, or
 * disables the queue or sets up an expiry notice. Touches, keys, logs, battery, intents and
 * screens become Event objects in eventQueue, and screen frames go through captureTask. State is
 * shared through the static options and sessionStartTime, the inBackground flag and the capture
 * flags; initialize must run before startSession because the collectors use the managers it sets.
 */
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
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

import com.lanviza.BatteryListener;
import com.lanviza.BatteryReceiver;
import com.lanviza.DeviceInfo;
import com.lanviza.Event;
import com.lanviza.FeedbackOptions;
import com.lanviza.KeyValue;
import com.lanviza.BitmapSurfaceHolder;
import com.lanviza.SessionConfig;
import com.lanviza.ShakeDetector;
import com.lanviza.StringConstants;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.camera.CameraPreview;
import com.lanviza.camera.FloatingView;
import com.lanviza.crash.CrashHandler2;
import com.lanviza.crash.CrashReportStore;
import com.lanviza.expiration.ExpiredSessionHandler;
import com.lanviza.expiration.ExpiryDialogInfo;
import com.lanviza.expiration.ExpiryNoneInfo;
import com.lanviza.expiration.UpgradeInfo;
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
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.log.LogFileReader;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogReader;
import com.lanviza.log.LogcatReader;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.stats.FrameStats;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsBuilder;
import com.lanviza.util.AccountUtils;
import com.lanviza.DialogHelper;
import com.lanviza.screenshot.AdView;
import com.lanviza.screenshot.JsonUtils;
import com.lanviza.screenshot.ScreenshotTask;
import com.lanviza.session.SessionInfo;
import com.lanviza.shake.ShakeDetectorDialog;
import com.lanviza.analytics.AnalyticsTracker;
import com.lanviza.analytics.MixpanelTracker;
import com.lanviza.analytics.NewRelicTracker;
import com.lanviza.upload.EventManager;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ScreenHash;
import com.lanviza.util.ViewNode;
import com.lanviza.view.ViewTreeUtils;

import java.io.BufferedReader;
import java.io.File;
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
import java.util.TimerTask;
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

public class Bootstrap {
	/**
	 * Private preferences file; it holds previousSessionToken, so the next run can end the session
	 * this run leaves open.
	 */
	private static final String PREFERENCES_FILE = "lanviza.preferences";

	/**
	 * Name of the HandlerThread on which DeviceInfoTask sends the session request, which keeps
	 * that network call off the calling thread.
	 */
	private static final String NETWORK_THREAD_NAME = "lanviza-network-thread";

	private static final int MODE_NONE = 0;

	private static final int MODE_RECORDING = 1;

	private static final int MODE_IDLE = 0;

	private static final int MODE_ACTIVE = 1;

	/**
	 * logListener drops log lines with any of these four tags instead of queueing them as log
	 * events.
	 */
	private static final String LIBC_TAG = "libc";

	private static final String DALVIKVM_TAG = "dalvikvm";

	private static final String MEMMALLOC_TAG = "memmalloc";

	private static final String NATIVE_CRYPTO_TAG = "NativeCrypto";

	private static final String TAG = "TESTFAIRYSDK";

    /**
     * A log line with this tag is read as an integer view id and passed to
     * ScreenshotTask.ignoreViewId; it is not forwarded as a log event.
     */
    private static final String SECURE_VIEW_ID_KEY = "lanviza-secure-viewid";

	/**
	 * A log line with either of the two correlation tags sets correlationId, but only the first
	 * one does.
	 */
	private static final String CORRELATION_ID_KEY = "lanviza-correlation-id";

	private static final String CORRELATION_KEY = "lanviza-correlation";

	/**
	 * Keys of the map sent with each forwarded log line, which is queued as event type 1.
	 */
	private static final String TAG_KEY = "tag";

	private static final String LEVEL_KEY = "level";

	private static final String TEXT_KEY = "text";


	/**
	 * Created lazily by getInstance under INSTANCE_LOCK; every static hook goes through it.
	 */
	private static Bootstrap instance = null;

	private static Object INSTANCE_LOCK = new Object();

	private static final boolean DEBUG = false;

	private static final long SESSION_CHECK_DELAY = 2000L;

	private static final long SESSION_POLL_DELAY = 2000L;

	private static final long SESSION_TIMEOUT = 3500L;

	// session is usually loaded from an asset file
	private SessionConfig sessionAsset;

	/**
	 * Key is the session token and value is the event endpoint; both are set by serverCallback on
	 * an "ok" reply. It is cleared on a "fail" reply or once an expiry notice is shown, and while
	 * it is null the shake prompt and the feedback screen do nothing.
	 */
	KeyValue session = null;

	/**
	 * Queue of pending events
	 */
	EventManager eventQueue = new EventManager();

	/**
	 * Stores crash data to disk
	 */
	private CrashHandler2 crashHandler = new CrashHandler2(eventQueue, APP_STATE_PROVIDER);

	/**
	 * Weak so a finished activity can be collected. It is set on resume and cleared on pause, and
	 * onActivityStop treats null as "no activity in front".
	 */
	private WeakReference currentActivityRef = null;

	ScreenHash lastScreenHash = null;

	private LogReader logReader = null;

	/**
	 * Absolute path of the app's files directory, used for stored crash reports and queued events;
	 * it stays null if the context has none.
	 */
	private String filesDir = null;

	/**
	 * Tester, project, build and secret come from the session asset and are joined by
	 * DeviceInfoTask into the session request. A testerId of 0 lets serverCallback adopt the
	 * credentials the server returns.
	 */
	private int testerId = 0;

	private int appId = 0;

	private int buildId = 0;

	private String secret = null;

	/**
	 * Endpoint for the session request, for ending a session and for the correlation id. Its
	 * scheme also decides the scheme added to a bare event host.
	 */
	private String serverEndpoint = null;

	/**
	 * Static and null until setOptions first runs; each setOptions call replaces it. Many hooks
	 * read it without a null check, so they rely on initialize having run.
	 */
	static Options options;

	/**
	 * Set before any work is done, so an initialize that fails part way is never retried.
	 */
	private boolean initialized = false;

	private ActivityManager activityManager = null;
	private AccountManager accountManager = null;
	private PackageManager packageManager = null;
	private TelephonyManager telephonyManager = null;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	private ShakeDetector shakeDetector = new ShakeDetector();

	/**
	 * reportActivityChange compares these two names so that only a change of screen produces an
	 * event.
	 */
	String currentActivityName = "";
	private String lastActivityName = "";

	/**
	 * Incremented on each front-camera upload, whether or not the upload succeeds.
	 */
	int screenshotSeq = 0;

	/**
	 * When the last frame was taken; capture paths skip frames until options.screenshotInterval()
	 * milliseconds have passed.
	 */
	long lastCaptureTime = 0L;

	/**
	 * True while a screenshot is in flight; every capture path skips frames until it is cleared.
	 */
	boolean screenshotPending = false;

	private long lastTick;

	/**
	 * Guards a capture from starting again while one is in progress. captureEglFrame leaves it set
	 * for screenshotTask to clear on the screenshot thread.
	 */
	private boolean capturing = false;

	/**
	 * Counts each drawn frame, whether captured or not; FpsReportTask reads and resets it every
	 * second.
	 */
	private int frameCount = 0;

	/**
	 * Size of the pixel buffer. pixelBuffer wraps the same array as pixels, so glReadPixels into
	 * the buffer fills pixels directly.
	 */
	private int captureWidth = 0;

	private int captureHeight = 0;

	private IntBuffer pixelBuffer = null;

	private int[] pixels = null;

	/**
	 * Expiry notice set from a "fail" reply; ExpiryCheckTask shows it over the current activity
	 * once one is resumed.
	 */
	private ExpiredSessionHandler expiryInfo = null;

	/**
	 * Context to its battery receiver, so each context gets one receiver and pause can unregister
	 * the right one. Weak keys let destroyed contexts drop out.
	 */
	private WeakHashMap batteryReceivers = new WeakHashMap();

	private SharedPreferences preferences;

	private ApiClient restClient;

	/**
	 * The shake prompt currently shown. While it is non-null, a new shake does not open a second
	 * prompt.
	 */
	private AlertDialog promptDialog = null;

	// view whose window receives the system wide touch events
	private WeakReference touchTargetRef = null;

	/**
	 * The first correlation id seen in the log. correlationSent makes sure it is posted to the
	 * server once.
	 */
	private String correlationId = null;

	private boolean correlationSent = false;

	/**
	 * Null until initialize has run; the previous-session token helpers read through it.
	 */
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	/**
	 * Maps an app's SurfaceHolder to the BitmapSurfaceHolder wrapper handed back to it, so draw
	 * hooks can find the wrapper again. Weak keys drop holders that are gone.
	 */
	private WeakHashMap surfaceWrappers = new WeakHashMap();


	/**
	 * Set once in startSession. isSessionActive, SessionLimitTask and the feedback screen's
	 * elapsed time all measure from it.
	 */
	private static long sessionStartTime;

	/**
	 * Private, so getInstance is the only way in. The crash handler is installed as soon as the
	 * singleton exists, before any session is known.
	 */
	private Bootstrap() {
		Collections.synchronizedList(new ArrayList());
		// Collector set that installHooks fills and the recorder Timer runs every second; it is
		// also run, paused and resumed directly on background changes.
		hooks = new CollectorScheduler();
		dataAvailable = true;
		new ResetStatsTask();

		logVerbose("Constructing SDK instance, version=20160501-6688cdf");

		crashHandler.install();

		analytics = new AnalyticsTracker(eventQueue);
		mixpanel = new MixpanelTracker(eventQueue);
		newRelic = new NewRelicTracker(eventQueue);
	}

	/**
	 * Prefers reading the log device file when it exists and otherwise uses logcat. If the file
	 * reader fails later, logListener.onLogReaderFailed switches to LogcatReader.
	 */
	private void startLogReader() {
		if (options.recordLogcat()) {
            logVerbose("Session settings requested we'd record logcat");
            File dir = new File("/dev/log/main");
            if (dir.exists()) {
                logVerbose("using LogFileReader");
                logReader = new LogFileReader(logListener);
            } else {
                logVerbose("using LogcatReader");
                logReader = new LogcatReader(logListener);
            }
            logReader.start();
        }
	}

	private JSONObject deviceData;

	public JSONObject getDeviceData() {
		return deviceData;
	}

	private void startSession() {

        // Runs once per process; later activity callbacks return here. Without the session asset
        // (missing or unparsable) no session starts.
        if(this.hooksInstalled || this.sessionAsset == null)
            return;
        
        hooksInstalled = true;

        // Stamped before any task is scheduled, because the session limit and isSessionActive
        // measure from this value.
        this.sessionStartTime = System.currentTimeMillis();

        // Start various (possibly asynchronous) data collection threads
        installHooks();

        startLogReader();

        // Start a secondary thread to collect and upload device information
        HandlerThread thread = new HandlerThread(NETWORK_THREAD_NAME, 1);
        thread.start();
        // The looper thread is started once per process, along with the single DeviceInfoTask
        // posted to it.
        Handler bgHandler = new Handler(thread.getLooper());
        bgHandler.post(new DeviceInfoTask());
    }

	private AnalyticsTracker analytics;

	public SessionConfig getSessionAsset() {
		return this.sessionAsset;
	}

	public KeyValue getSession() {
		return this.session;
	}

	/**
	 * Sets up preferences, session asset, options, device data and system services for the whole
	 * process. It is safe to call from every hook because only the first call does work. Any
	 * exception ends the setup where it happened, and lifecycle registration still follows.
	 */
	public void initialize(Context activity) {

		if (initialized)
			return;
		else
			initialized = true;

		try {
            preferences = activity.getApplicationContext().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

			// Figure out some more details about this app...
			reloadSessionAsset(activity);
			// Device data is gathered once here and reused by DeviceInfoTask and
			// APP_STATE_PROVIDER.
			this.deviceData = collectDeviceData(activity);

			// System services used by the collectors
			packageManager = activity.getPackageManager();
			activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			accountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
			telephonyManager = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));

			WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkUtils.init(connectivityManager, wifiManager);

			// Location and sensor services
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			// The prompt callback is always attached, but the accelerometer is registered only
			// when options ask for shake detection.
			shakeDetector.setListener(shakeCallback);

			if (options.detectShake()) {
				sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}

			// Grab a reference to the root files directory for our app (needed to store previously-crashing sessions)
			if (activity.getFilesDir() != null) {
				filesDir = activity.getFilesDir().getAbsolutePath();
				logVerbose("Crashes and temporary data will be stored at " + filesDir);
			}

			// Queued events are kept on disk under the files directory so they survive until a
			// sender is available.
			if (filesDir != null)
				eventQueue.setStorageDir(new File(filesDir));

			// Runs after filesDir is known; if the context has no files directory, null is passed.
			crashHandler.sendStoredReports(filesDir);

            // Installer package name goes into the session request. A failure leaves it null and
            // is ignored.
            try {
                this.installerPackage = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
            } catch (Throwable e) {

            }
		} catch (Exception e) {
            logError("Failed to initialize", e);
            // without the asset's options the defaults hold, as for an asset that names none
            if (options == null)
                setOptions("");
        }


		// Only an Activity can reach the Application to register lifecycle callbacks; a service
		// passes its application context and gets no callbacks from here.
		if (activity instanceof Activity) {
			try {
				// registerActivityLifecycleCallbacks requires API level 14
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					((Activity) activity).getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
				}
			} catch (Exception e) {
                logError("Exception caught and ignored", e);
			}
		}
	}

	/**
	 * Reads only the first line of the asset, so the session JSON must be on one line. The
	 * previous serverEndpoint (null on the first call) is passed to SessionConfig with it. Any
	 * failure is rethrown unchanged for initialize to catch.
	 */
	public void reloadSessionAsset(Context activity) {
		// Read the options from the asset file
		try {
			String endpoint = this.serverEndpoint;
			InputStream input = activity.getAssets().open("lanviza_session.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String jsonString = reader.readLine();
			reader.close();

			this.sessionAsset = new SessionConfig(activity, jsonString, endpoint);

			this.appId = this.sessionAsset.getProjectId();
			this.buildId = this.sessionAsset.getBuildId();

			this.testerId = SessionConfig.getTesterId();
			this.secret = this.sessionAsset.getSecret();
			this.serverEndpoint = this.sessionAsset.getServerEndpoint();
			setOptions(this.sessionAsset.getOptions());

            logVerbose("Initializing LanviZa with testerId " + SessionConfig.getTesterId()
                    + " and server endpoint " + sessionAsset.getServerEndpoint());
            logVerbose("Loaded with options: " + options.toString());
            if (!options.recordVideo()) {
                logVerbose("As requested by developer, not recording video at all");
            }
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so the original throwable, checked or not, is thrown
	 * as is. The return type only lets callers write "throw sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Splits a comma-separated option list and builds the static options from it; "video,cpu"
	 * becomes ["video","cpu"], and "" becomes a one-element array holding "". Called with the
	 * asset's options, with "" as a fallback, and with server options. Each call also passes the
	 * new options to the event queue.
	 */
	protected final void setOptions(String options) {
		OptionsBuilder optionsBuilder = new OptionsBuilder();

		String[] split = options.split(",");
		Bootstrap.options = optionsBuilder.build(split);

		// inject options to event queue
		eventQueue.setSession(Bootstrap.options);
	}

	public Options getOptions() {
		return options;
	}

	/**
	 * Null when no activity is resumed or the resumed one has been collected.
	 */
	private Activity getCurrentActivity() {
		if (currentActivityRef != null) {
			return ((Activity) currentActivityRef.get());
		} else {
			return null;
		}
	}

	public ApiClient getRestClient() {
		return restClient;
	}

	/**
	 * Registers at most one receiver per context, and only when battery recording is on; options
	 * must already be set.
	 */
	private void registerBatteryReceiver(Context context) {
		if (options.recordBattery() && !batteryReceivers.containsKey(context)) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			BatteryReceiver batteryReceiver = new BatteryReceiver();
			batteryReceiver.setListener(batteryListener);
			context.registerReceiver(batteryReceiver, filter);
			batteryReceivers.put(context, batteryReceiver);

            logVerbose("Registered battery receiver " + batteryReceiver + " on " + context);
        }
	}

	/**
	 * Removes the map entry first, so a second pause on the same context finds nothing to
	 * unregister.
	 */
	private void unregisterBatteryReceiver(Context context) {
		if (options.recordBattery()) {
			// find battery receiver for this context
			BroadcastReceiver broadcastReceiver = (BroadcastReceiver) batteryReceivers.remove(context);

			if (broadcastReceiver != null) {
                logVerbose("Unregistering battery receiver " + broadcastReceiver + " from context " + context);
				context.unregisterReceiver(broadcastReceiver);
			}
		}
	}

	// one sensor listener
	private void registerSensorListener() {
		sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

    private static void resetState() {
	}

	/**
	 * Same steps as the static onActivityCreated: SDK screens are ignored, and other activities
	 * initialize and start the session.
	 */
	private void onActivityCreatedInternal(Activity activity) {
		activity = filterLanviZaActivity(activity);
		if (activity == null) {
			// if NULL was returned this means that this is an internal activity, so we will ignore it
			return;
		}

		initialize(activity);
		startSession();
	}


	/**
	 * Same steps as the static onActivityResumed hook.
	 */
	private void onActivityResumedInternal(Activity activity) {
		activity = filterLanviZaActivity(activity);
		if (activity == null) {
			// if NULL was returned this means that this is an internal activity, so we will ignore it
			return;
		}

		initialize(activity);
		startSession();

		// The name is set before reportActivityChange, so the event carries the new screen.
		currentActivityName = activity.getClass().getName();
		reportActivityChange();

		currentActivityRef = new WeakReference(activity);

		// If we've been in the background, and we've been told we'd like to know...
		if (inBackground && options != null && !options.recordInBackground()) {
			// Set a marker in the data stream for the session processing step to find

			if (eventQueue != null)
				sendSessionEvent(5);

			// Record the current state of various hardware sensors
			hooks.resume();

			// Resume capturing system and app log output
			if (logReader != null)
				logReader.unpause();
		}

        // Cleared after the resume marker, so the type-5 marker goes out only on the first resume
        // after a trip to the background.
        inBackground = false;

        logVerbose("onActivityResumed " + currentActivityName);

        registerBatteryReceiver(activity);

        // Creates a shake detector for this activity only when the shake dialog option is on and
        // none is running.
        startShakeDetector(activity);
    }


	/**
	 * Stops the detector for this context and drops it, so the next resume creates a fresh one.
	 */
	private void stopShakeDetector(Context context) {
        if (shakeListener != null) {
            shakeListener.stop(context);
            shakeListener = null;
        }
	}

	private void startShakeDetector(Context context) {
		if (options != null && options.useShakeDialog() && shakeListener == null) {
            // create shake detection system
            shakeListener = new ShakeDetectorDialog(context, new ShakeDialogCallback(this));
            shakeListener.start(context);
        }
	}

	/**
	 * Clearing the activity first is what lets onActivityStop spot the app going to the
	 * background. If A pauses and B resumes before A stops, the reference is set again and no
	 * background transition happens.
	 */
	private void onActivityPausedInternal(Activity activity) {
		currentActivityRef = null;

		// Clean up any dialog we may have shown
		DialogHelper.dismiss(promptDialog);
		promptDialog = null;

		unregisterBatteryReceiver(activity);

		stopShakeDetector(activity);
	}

	/**
	 * Runs only when no activity is resumed. The collectors are sampled and the type-4 marker is
	 * flushed before they are paused, so the last state before leaving the foreground is sent.
	 */
	private void onBackgrounded() {
		if (currentActivityRef == null) {
			if (eventQueue != null) {
				// If current state is in "foreground", then transition to "background" state

				if (!inBackground && options != null && !options.recordInBackground()) {
					// Immediately capture hardware sensor data and flush the events
					hooks.run();
					sendSessionEvent(4);
					eventQueue.flush();

					// Stop various hardware sensors
					hooks.pause();

					// If logcat capturing is running, stop it
					if (logReader != null)
						logReader.pause();
				}

				inBackground = true;
			}
		}
	}

	/**
	 * Starts true, so the first resume emits the type-5 marker and resumes the collectors when
	 * background recording is off.
	 */
	private boolean inBackground = true;

	/**
	 * Same foreground transition as the resume hooks, without touching the current activity.
	 */
	private void onAppForegrounded() {
		if (inBackground && options != null && !options.recordInBackground()) {
			if (eventQueue != null)
				sendSessionEvent(5);

			// Record the current state of various hardware sensors
			hooks.resume();

			// Resume capturing system and app log output
			if (logReader != null)
				logReader.unpause();
		}

        inBackground = false;
    }

	/**
	 * Same background transition as onBackgrounded, but it does not check that no activity is
	 * resumed.
	 */
	private void onAppBackgrounded() {
		if (eventQueue == null) {
			return;
		}

		if (!inBackground && options != null && !options.recordInBackground()) {


			// Immediately capture hardware sensor data and flush the events
			hooks.run();
			sendSessionEvent(4);
			eventQueue.flush();

			// Stop various hardware sensors
			hooks.pause();

			// If logcat capturing is running, stop it
			if (logReader != null)
				logReader.pause();
		}

		inBackground = true;
	}

	private TrafficMonitor trafficMonitor = null;

	private LocationCollector locationHook = null;

	/**
	 * A single instance, scheduled once by installHooks and only when a session length limit is
	 * set.
	 */
	private SessionLimitTask sessionLimitTask = new SessionLimitTask();

	/**
	 * Location updates reach the collector only when location recording is on and installHooks
	 * created the collector.
	 */
	public static void onLocationChanged(Location location) {
		final Bootstrap bs = Bootstrap.getInstance();

		// safety-check for client error
		if (options != null && options.recordLocation() && bs.locationHook != null) {
			bs.locationHook.onLocationChanged(location);
		}
	}

	/**
	 * True only when the activity's canonical class name equals the name given to setMainActivity.
	 */
	public static boolean isTaskRoot(Activity activity) {
		return Bootstrap.getInstance().isMainActivity(activity);
	}

	private static void clearSessionState() {

	}

	/**
	 * The same map object ScreenshotTask uses, so URLs stored by recordNativeAppUrl are visible to
	 * it.
	 */
	WeakHashMap<WebView, String> nativeAppUrls = ScreenshotTask.webViewUrls;

	private static final void resetFlags() {

	}

	/**
	 * Queues a touch as event type 3 with t=0, the action and the raw screen coordinates truncated
	 * to int; a raw x of 120.7 is stored as 120.
	 */
	public void onViewTouch(View view, MotionEvent event) {
		Map eventData = new HashMap(4);
		eventData.put("t", 0);
		eventData.put("act", event.getAction());
		eventData.put("x", (int) event.getRawX());
		eventData.put("y", (int) event.getRawY());
		Event evt = new Event(3, eventData);
		eventQueue.addEvent(evt);
	}

	private static AlertDialog showDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.show();
		return dialog;
	}

	/**
	 * <p>Logs a checkpoint text message.</p>
	 *
	 * @param text Content text of the checkpoint.
	 */
	@SuppressWarnings("unused")
	public static void oTFPC(String text) {
		Bootstrap bs = Bootstrap.getInstance();
		if (text != null) {
            Log.d("lanviza-checkpoint", text);
        }
	}

	@SuppressWarnings("unused")
	public static void oTFL(String text) {
        final Bootstrap bs = Bootstrap.getInstance();

        if (text != null) {
            Log.d("testflight", text);
        }
    }

	@SuppressWarnings("unused")
	public static void oCIV(View view) {
		final Bootstrap bs = Bootstrap.getInstance();
		bs.touchTargetRef = new WeakReference(view);
	}

	/**
	 * Returns null for the SDK's own update, feedback and welcome screens, so opening them neither
	 * starts a session nor counts as a screen change.
	 */
	public static Activity filterLanviZaActivity(Activity activity) {
		if (activity != null && (activity instanceof AutoUpdateActivity || activity instanceof ProvideFeedbackActivity
				|| activity instanceof WelcomeActivity)) {
			return null;
		}

		return activity;
	}

	/**
	 * "Yes" on the shake prompt closes it and opens the feedback screen for the current activity.
	 */
	private DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			DialogHelper.dismiss(promptDialog);
			promptDialog = null;
			showFeedbackActivity();
		}
	};

	private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			DialogHelper.dismiss(promptDialog);
			promptDialog = null;
		}
	};

	/**
	 * The dialog is already closed on cancel, so only the reference needs clearing to allow the
	 * next prompt.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			promptDialog = null;
		}
	};

	/**
	 * Shows the feedback prompt on a shake, at most three times per process. count rises only
	 * after every check passes, so shakes that are ignored don't use up the limit.
	 */
	private ShakeDetector.ShakeListener shakeCallback = new ShakeDetector.ShakeListener() {
		int count = 0;
		int max = 3; // max auto dialog triggers in app

		@Override
		public void onShake() {

			if (count >= max) {
				return;
			}

			// A session is needed because the feedback screen is started with its token; an open
			// prompt blocks a second one.
			if (session == null || promptDialog != null) {
				return;
			}

			if (currentActivityRef == null) {
				return;
			}

			// Does nothing while the feedback screen itself is in front.
			if (ProvideFeedbackActivity.resumed) {
				return;
			}

			Activity activity = getCurrentActivity();
			if (activity == null) {
                return;
            }

            count++;

            Log.d(TAG, StringConstants.SHAKE_LOG_MESSAGE);

            AlertDialog.Builder builder = DialogHelper.createBuilder(activity);

            builder.setTitle(StringConstants.FEEDBACK_DIALOG_TITLE);
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setOnCancelListener(cancelListener);
            builder.setPositiveButton("Yes", yesListener);
            builder.setNegativeButton("No", noListener);

            promptDialog = builder.create();
            promptDialog.show();
            shakeDialogShown(promptDialog);
        }
    };

	private MixpanelTracker mixpanel;

	private NewRelicTracker newRelic;

	private ScreenshotTask captureTask;

	private ShakeDetectorDialog shakeListener;

	/**
	 * Special case for getting the session data from one class to another
	 */
	public static SessionInfo APP_STATE_PROVIDER = new SessionInfo() {
		@Override
		public final boolean isDebugged() {
			return CrashHandler2.isCrashReported();
		}

		@Override
		public final SessionConfig getSessionStore() {
			return getInstance().getSessionAsset();
		}

		@Override
		public final KeyValue getSessionConfig() {
			return getInstance().getSession();
		}

		@Override
		public final String getFilesDirPath() {
			return getInstance().filesDir;
		}

		@Override
		public final JSONObject getDeviceData() {
			return getInstance().getDeviceData();
		}

		@Override
		public final boolean isSessionActive() {
			// Active means a session exists and the length limit, when not -1, has not passed.
			// With a limit of 600000 ms and a start at time 1000, the session ends after time
			// 601000. options must be set whenever a session exists.
			return getInstance().getSession() != null && !(options.maxSessionLength() != -1L && System.currentTimeMillis() > sessionStartTime + options.maxSessionLength());
		}

		@Override
		public final long getSessionStartTime() {
			return sessionStartTime;
		}

		@Override
		public final String getSessionUrl() {
			return null;
		}

		@Override
		public final String getCorrelationId() {
			return null;
		}

		@Override
		public final String getUserEmail() {
			return null;
		}
	};

	/**
	 * Builds the collector set from the options and schedules all periodic work. It needs the
	 * managers set by initialize. The task, operator and heap collectors are always added; the
	 * others depend on their options.
	 */
	private void installHooks() {
        logVerbose("Installing hooks");

        if (options.isCpuEnabled()) {
            CpuMonitor activityHook = new CpuMonitor(eventQueue);
            hooks.addHook(activityHook);
        }

        if (options.isNetworkTrafficEnabled()) {
            trafficMonitor = new TrafficMonitor(eventQueue);
            hooks.addHook(trafficMonitor);
        }

        if (options.isMemoryEnabled()) {
            MemoryMonitor sensorHook = new MemoryMonitor(eventQueue, activityManager);
            hooks.addHook(sensorHook);
        }

        ActivityTaskCollector taskCollector = new ActivityTaskCollector(eventQueue, activityManager, packageManager);
        hooks.addHook(taskCollector);

        if (options.recordNetwork()) {
            SignalMonitor networkHook = new SignalMonitor(eventQueue, telephonyManager);
            hooks.addHook(networkHook);
        }

        OperatorMonitor signalCollector = new OperatorMonitor(eventQueue, telephonyManager);
        hooks.addHook(signalCollector);

        if (options.recordLocation()) {
            locationHook = new LocationCollector(eventQueue, locationManager);
            hooks.addHook(locationHook);
        }


        if (options.isWifiEnabled()) {
            WifiMonitor providerHook = new WifiMonitor(eventQueue, NetworkUtils.getConnectivity());
            hooks.addHook(providerHook);
        }

        if(options.recordActivityState()) {
            AppStateMonitor activityCollector = new AppStateMonitor(eventQueue, APP_STATE_PROVIDER);
            hooks.addHook(activityCollector);
        }

        hooks.addHook(new HeapMonitor(eventQueue));

        // Every second, report how many frames were drawn
        Timer recorder = new Timer("lanviza-recorder");
        recorder.schedule(new FpsReportTask(), 0, 1000);

        // We have another timer to control how often these captured frames actually get pushed to disk and network
        captureTask = new ScreenshotTask(eventQueue, options, APP_STATE_PROVIDER, new ScreenshotCaptureListener(this));
        // The capture task runs every 250 ms and uploads frames that the capture paths have passed
        // to it.
        recorder.schedule(captureTask, 0, 250);

        // Every 1 second, record various hardware sensor data
        recorder.schedule(hooks, 0, 1000);

        // Every 1 second, check whether the build has expired
        recorder.schedule(new ExpiryCheckTask(), 0, 1000);

        // Every 60 seconds, send a heartbeat and flush events
        recorder.schedule(new HeartbeatTask(), 0, 60000);

        // 5 seconds from now, try to resend stored crash reports to server
        recorder.schedule(new ReinstallCrashHandlerTask(), 5000);

        // Stop recording once the session length limit is reached
        if (options.maxSessionLength() != -1L)
            recorder.schedule(sessionLimitTask, options.maxSessionLength());

		// Our secondary thread that handles work needed to process a successful screen capture
		HandlerThread thread = new HandlerThread("lanviza-screenshot-handler", 1);
		thread.start();
		screenshotHandler = new Handler(thread.getLooper());
    }

	private CameraPreview frontCamera;

	// Shows the front camera in a floating overlay; its frames go to sendFrontCameraCapture
	private void startFrontCamera() {
		final Activity activity = getCurrentActivity();
		if (activity == null)
			return;
		// The overlay and preview are views, so they must be built on the UI thread;
		// serverCallback calls this from the network thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				FloatingView overlay = new FloatingView(activity);
				frontCamera = new CameraPreview(activity, new FrameCaptureBridge(Bootstrap.this));
				frontCamera.startPreview(activity);
				frontCamera.attach(overlay);
				overlay.show(activity);
			}
		});
	}

	/**
	 * Opens the microphone at the first sample rate that works, starts it, and schedules reads of
	 * one buffer at a time. Any exception ends the setup silently after its stack trace is
	 * printed.
	 */
	private void startMicrophone() {
        try {
            int bufferSize = 0;
            InstrAudioRecord audioRecord = null;
            int sampleRate;

            // Get a AudioRecord instance that will provide our microphone input data.
            for (sampleRate = 11025; sampleRate <= 44100; sampleRate <<= 1) {
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                Log.d(TAG, "For mic, our buffer will be " + bufferSize + " bytes in size");
                audioRecord = new InstrAudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.d(TAG, "AudioRecord object allocated");
                    break;
                }
                Log.d(TAG, "Could not initialize AudioRecord object at " + sampleRate + " hz");
                audioRecord = null;
            }
            if (audioRecord == null) {
                Log.e(TAG, "Could not initialize AudioRecord instance at any samplerate");
                return;
            }

            audioRecord.startRecording();

            // Our task reads one buffer of audio at a time
            AudioRecordTask audioRecordTask = new AudioRecordTask(audioRecord, bufferSize);
            Timer timer = new Timer();
            // Mono 16-bit input is sampleRate*2 bytes a second, and the factor 2 makes reads twice
            // as frequent as buffers fill. At 11025 Hz with a 1024-byte buffer: 44100/1024 ≈
            // 43.07, so 43 buffers a second and a period of 1000/43 = 23 ms. A buffer larger than
            // 4*sampleRate bytes makes the int 0 and the division throws, which the catch below
            // handles.
            float buffersPerSecond = (float) (2 * (sampleRate << 1)) / bufferSize;
            int millis = 1000 / (int) (buffersPerSecond);
            timer.schedule(audioRecordTask, 0, millis);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

	/**
	 * Double-checked creation under INSTANCE_LOCK, so concurrent first calls create one instance.
	 */
	public static Bootstrap getInstance() {
		if (instance == null) {
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = new Bootstrap();
				}
			}
		}

		return instance;
	}

	/**
	 * Uploads a front-camera frame as JPEG at quality 60 to the session's endpoint with type "1".
	 * seq takes the next screenshotSeq value even when the upload later fails, and errors are only
	 * logged. Requires an active session.
	 */
	public void sendFrontCameraCapture(long timestamp, Bitmap bitmap) {
		if (!APP_STATE_PROVIDER.isSessionActive()) {
			return;
		}

		try {
			Map params = new HashMap(8);
			params.put("sessionToken", session.getKey());
			params.put("timestamp", String.valueOf(timestamp));
			params.put("type", "1");
			params.put("seq", String.valueOf(screenshotSeq++));

			ApiClient client = new ApiClient(session.getValue());
			client.uploadScreenshot(params, BitmapUtils.toJpegBytes(bitmap, 60), new ResponseCallback());
		} catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
	}

	/**
	 * Re-posts a stored screenshot with its own values, data and callback. If posting throws, the
	 * screenshot state is cleared so capture can resume.
	 */
	private void resendScreenshot(JsonUtils screenshot) {
		try {
			logVerbose("Resending previous screenshot");
			ApiClient client = new ApiClient(session.getValue());
			client.uploadScreenshot(screenshot.values, screenshot.data, screenshot.callback);
		} catch (Throwable t) {
			Log.e(TAG, StringConstants.RESEND_FAILED_MESSAGE);
			clearScreenshotState();
		}
	}

	/**
	 * Only makes sure the singleton exists; the frame data is not used.
	 */
	@SuppressWarnings("unused")
	public static void onPreviewFrame(byte[] data, Camera camera) {
		final Bootstrap app = Bootstrap.getInstance();
	}


	/**
	 * Only makes sure the singleton exists.
	 */
	public static void onShow(Object fragment) {
		final Bootstrap bs = Bootstrap.getInstance();
	}


	@SuppressWarnings("unused")
	public static AlertDialog onShow(AlertDialog.Builder builder) {
		final Bootstrap bstrap = Bootstrap.getInstance();

		final AlertDialog dialog = builder.show();

		return dialog;
	}

	/**
	 * <p>Send an analytics event.</p>
	 *
	 * @param data Key/Value pairs you wish to send with this event.
	 */
	@SuppressWarnings("unused")
	public static void sendAnalyticsEvent(Map data) {
        final Bootstrap bs = Bootstrap.getInstance();

        bs.analytics.sendEvent(data);
    }

	@SuppressWarnings("unused")
	public static void setAnalyticsScreenName(String name) {
        final Bootstrap bs = Bootstrap.getInstance();

        AnalyticsTracker.setScreenName(name);
    }

	@SuppressWarnings("unused")
	public static void sendMixpanelEvent(Object mixpanel, String eventName, Object props) {
		final Bootstrap bs = Bootstrap.getInstance();

		bs.mixpanel.track(eventName, props);

	}

	@SuppressWarnings("unused")
	public static void sendMixpanelMapEvent(Object mixpanel, String eventName, Object props) {
		final Bootstrap bs = Bootstrap.getInstance();

		// A map of properties becomes a JSONObject; null stays null.
		JSONObject propsObj = props != null ? new JSONObject((Map) props) : null;

		bs.mixpanel.track(eventName, propsObj);

	}

	@SuppressWarnings("unused")
	public static void sendNewrelicEvent(String eventName) {
        final Bootstrap bs = Bootstrap.getInstance();

        bs.newRelic.recordEvent(eventName);
    }

	@SuppressWarnings("unused")
	public static void recordMetricNewrelicEvent(String category, String action, int customMetricValue, double count, double totalValue, Object theInstance, Object theAttribute) {
        final Bootstrap bs = Bootstrap.getInstance();

        bs.newRelic.recordMetric(category, action, customMetricValue, count, totalValue, theInstance, theAttribute);
    }

	private WeakHashMap glRenderers = new WeakHashMap();

	private FrameStats glStats = new FrameStats();

	private ResetStatsTask resetStatsTask;

	/**
	 * Milliseconds added up across captures; ResetStatsTask zeroes the upload, read and convert
	 * totals.
	 */
	static final class FrameTimings {

		public long readTime;
		public long convertTime;
		public long compressMillis;
		public long uploadTime;
		public long totalTime;
	}

	FrameTimings frameTimings = new FrameTimings();

	/**
	 * Runs on the screenshot thread after captureEglFrame has filled pixels. It swaps red and
	 * blue, builds the bitmap rows from the last to the first, and hands it on through
	 * screenshotCallback. The finally block clears capturing, which captureEglFrame left set, and
	 * stamps lastCaptureTime even when conversion fails.
	 */
	private Runnable screenshotTask = new Runnable() {
		@Override
		public void run() {

			try {
				long start = System.currentTimeMillis();

				BitmapUtils.swapRedBlue(pixels);

				frameTimings.convertTime += System.currentTimeMillis() - start;
				Bitmap bitmap = Bitmap.createBitmap(captureWidth, captureHeight, Bitmap.Config.ARGB_8888);

				// the GL buffer is upside down, copy it bottom to top
				bitmap.setPixels(pixels, captureWidth * (captureHeight - 1), -captureWidth, 0, 0, captureWidth, captureHeight);
				lastBitmap = bitmap;

				screenshotCallback.run();

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				capturing = false;
				lastCaptureTime = System.currentTimeMillis();
			}
		}
	};

	ViewNode viewSnapshot = null;

	Bitmap lastBitmap = null;

	private Runnable screenshotCallback = new ScreenshotWorker(this);

	/**
	 * Called from the GL thread so the current EGL context and surface are the app's.
	 */
	public static void oUR() {
		final Bootstrap bs = getInstance();
		bs.captureCurrentSurface();
	}

	/**
	 * Captures the current EGL read surface right away. The frame is counted first, so FPS
	 * includes frames that aren't captured. Unlike captureEglFrame it doesn't check the session or
	 * Wi-Fi, and it flips rows in place instead of using a negative stride.
	 */
	private void captureCurrentSurface() {
		frameCount++;

		if (!options.recordVideo()) {
			return;
		}

		if (System.currentTimeMillis() - lastCaptureTime < options.screenshotInterval()) {
			return;
		}

		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetCurrentDisplay();
		if (display == EGL10.EGL_NO_DISPLAY) {
			return;
		}

		if (!screenshotPending && !capturing) {
			capturing = true;
			try {
				EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
				int width = querySurfaceWidth(egl, display, surface);
				int height = querySurfaceHeight(egl, display, surface);
				GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
				// The buffer is reallocated only when the size changes or no buffer exists yet; a
				// 720x1280 surface needs 921600 ints.
				if (captureWidth != width || captureHeight != height || pixels == null || pixelBuffer == null) {
					captureWidth = width;
					captureHeight = height;
					pixels = new int[captureWidth * captureHeight];
					pixelBuffer = IntBuffer.wrap(pixels);
				}

				gl.glReadPixels(0, 0, captureWidth, captureHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
				BitmapUtils.flipVertically(pixels, captureWidth, captureHeight);
				Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
				captureTask.onFrameAvailable(bitmap);
				lastCaptureTime = System.currentTimeMillis();
			} catch (Throwable t) {
				// the frame is skipped
			} finally {
				capturing = false;
			}
		}
	}

	/**
	 * Returns the asset names with every entry equal to the session asset's file name removed, in
	 * their original order.
	 */
	public static String[] aml(String[] assets) {
		List filtered = new LinkedList();
		for (String asset : assets) {
			if (asset.equals("lanviza_session.json")) {
				Log.v(TAG, "Removing " + asset + " from assets list");
			} else {
				filtered.add(asset);
			}
		}

		return (String[]) filtered.toArray(new String[0]);
	}

	/**
	 * Scans the loaded HTML data, not the base URL, for a native-app URL.
	 */
	public static void LDWBU(WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		final Bootstrap bs = getInstance();
		bs.recordNativeAppUrl(webView, data);
	}

	/**
	 * Records which renderer belongs to which GL view; weak keys drop views that are gone.
	 */
	@SuppressWarnings("unused")
	public static void glSurfaceViewSetRenderer(GLSurfaceView glSurfaceView, GLSurfaceView.Renderer renderer) {
		final Bootstrap bs = getInstance();
		bs.glRenderers.put(glSurfaceView, renderer);
	}

	private void registerRenderer(GLSurfaceView glSurfaceView, GLSurfaceView.Renderer renderer) {
		glRenderers.put(glSurfaceView, renderer);
	}

	/**
	 * Called on each draw with the app's GL10, which is returned unchanged after a possible
	 * capture.
	 */
	@SuppressWarnings("unused")
	public static GL10 onGlSurfaceDraw(GLSurfaceView.Renderer renderer, GL10 gl10) {

		gl10 = getInstance().captureGlFrameSafe(gl10);

		return gl10;
	}

	@SuppressWarnings("unused")
	public static GL10 onCoronaSurfaceDraw(Object renderer, GL10 gl10) {
		final Bootstrap bs = getInstance();
		return bs.passGlFrame(gl10);
	}

	/**
	 * Sizes the buffer that captureGlFrameSafe reads into; until this runs with positive sizes, GL
	 * draw hooks capture nothing.
	 */
	@SuppressWarnings("unused")
	public static void onGlSurfaceChanged(GL10 gl10, int width, int height) {
		final Bootstrap bs = getInstance();

		bs.resizeCapture(width, height);
	}

	@SuppressWarnings("unused")
	public static void onCoronaSurfaceChanged(GL10 gl10, int width, int height) {
		final Bootstrap bs = getInstance();
		bs.resizeCapture(width, height);
	}

	@SuppressWarnings("unused")
	public static SurfaceHolder onSurfaceViewCreated(SurfaceView surfaceView, SurfaceHolder originalHolder) {
		final Bootstrap bs = getInstance();

		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			return originalHolder;
		}

		SurfaceHolder overlayHolder = new BitmapSurfaceHolder(originalHolder);
		bs.surfaceWrappers.put(surfaceView.getHolder(), overlayHolder);

		return overlayHolder;
	}

	@SuppressWarnings("unused")
	public static SurfaceHolder onSurfaceViewChanged(SurfaceView surfaceView, SurfaceHolder originalHolder, int format, int width, int height) {

		final Bootstrap bs = getInstance();

		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			// not recording, return original holder
			return originalHolder;
		}

		// The lookup uses the holder the app passed in; a new wrapper is stored under the view's
		// own holder.
		BitmapSurfaceHolder overlayHolder = (BitmapSurfaceHolder) bs.surfaceWrappers.get(originalHolder);
		if (overlayHolder == null) {
			// holder is not yet cloned
			overlayHolder = new BitmapSurfaceHolder(originalHolder);
			bs.surfaceWrappers.put(surfaceView.getHolder(), overlayHolder);
		}

		return overlayHolder;
	}

	@SuppressWarnings("unused")
	public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewCreated(SurfaceHolder originalHolder) {
		final Bootstrap bs = getInstance();
		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			return originalHolder;
		}

		SurfaceHolder overlayHolder = new BitmapSurfaceHolder(originalHolder);
		bs.surfaceWrappers.put(originalHolder, overlayHolder);

		return overlayHolder;
	}

	/**
	 * Reuses the wrapper for this holder or makes one, with the same recording and session checks.
	 */
	public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder originalHolder, int format, int width, int height) {
		final Bootstrap bs = getInstance();
		return bs.getOrWrapHolder(originalHolder);
	}

	/**
	 * Copies what the app drew on the canvas into the view's wrapper; views without a wrapper are
	 * left alone.
	 */
	@SuppressWarnings("unused")
	public static void onSurfaceViewOnDraw(SurfaceView surfaceView, Canvas canvas) {

		final Bootstrap bs = getInstance();
		BitmapSurfaceHolder overlayRenderer = ((BitmapSurfaceHolder) instance.surfaceWrappers.get(surfaceView.getHolder()));
		if (overlayRenderer != null) {
			overlayRenderer.drawMirror(canvas);
		}
	}

	/**
	 * Initializes from a service's application context. No lifecycle callbacks are registered and
	 * no session starts here, so recording waits for the first activity.
	 */
	@SuppressWarnings("unused")
	public static void onServiceCreate(Service service) {
		Log.d(TAG, "onServiceCreate " + service.getClass().getName());

		Context ctx = service.getApplicationContext();

		Bootstrap.getInstance().initialize(ctx);
	}

	/**
	 * A first activity initializes the SDK and starts the session; later calls only pass through
	 * the one-time guards.
	 */
	@SuppressWarnings("unused")
	public static void onActivityCreated(final Activity activity) {
		final Bootstrap bstrap = Bootstrap.getInstance();

		Activity mainActivity = filterLanviZaActivity(activity);
		if (mainActivity == null) {
			// if NULL was returned this means that this is an internal activity, so we will ignore it
			return;
		}

		bstrap.initialize(activity);
		bstrap.startSession();
	}

	/**
	 * Sets the current screen and activity, emits the foreground marker and resumes collectors
	 * after background, then attaches the battery receiver and shake detector. Same steps as
	 * onActivityResumedInternal.
	 */
	public static void onActivityResumed(Activity activity) {
		final Bootstrap bstrap = Bootstrap.getInstance();

		Activity mainActivity = filterLanviZaActivity(activity);
		if (mainActivity == null) {
			// if NULL was returned this means that this is an internal activity, so we will ignore it
			return;
		}

		bstrap.initialize(activity);
		bstrap.startSession();

		bstrap.currentActivityName = activity.getClass().getName();
		bstrap.reportActivityChange();

		bstrap.currentActivityRef = new WeakReference(activity);

		// If we've been in the background, and we've been told we'd like to know...
		if (bstrap.inBackground && options != null && !options.recordInBackground()) {
			// Set a marker in the data stream for the session processing step to find

			if (bstrap.eventQueue != null)
				bstrap.sendSessionEvent(5);

			// Record the current state of various hardware sensors
			bstrap.hooks.resume();

			// Resume capturing system and app log output
			if (bstrap.logReader != null)
				bstrap.logReader.unpause();
		}


		bstrap.inBackground = false;

		logVerbose("onActivityResumed " + bstrap.currentActivityName);
		bstrap.registerBatteryReceiver(activity);
		bstrap.startShakeDetector(activity);
	}

	/**
	 * Forwards to onActivityPausedInternal.
	 */
	public static void onActivityPaused(Activity activity) {
		final Bootstrap bs = Bootstrap.getInstance();
		bs.onActivityPausedInternal(activity);
	}

	@SuppressWarnings("unused")
	public static void onActivityStop(final Activity activity) {
		final Bootstrap bs = Bootstrap.getInstance();

		if (bs.currentActivityRef == null && bs.eventQueue != null) {
			bs.onBackgrounded();
		}

	}

	@SuppressWarnings("unused")
	public static void onBackPressed(Activity activity) {
		final Bootstrap bs = Bootstrap.getInstance();

	}

	@SuppressWarnings("unused")
	public static void oTE(View activity, MotionEvent event) {
		Bootstrap bstrap = Bootstrap.getInstance();
		// view is null when it is system wide and we need to check if the touch event is related to attached view
		if (bstrap.touchTargetRef != null) {
			Object targetRef = bstrap.touchTargetRef.get();
			if (targetRef != null) {
				View targetView = (View) targetRef;
				// iterate to root parent
				while (targetView.getRootView() != null && targetView != targetView.getRootView()) {
					targetView = targetView.getRootView();
				}
                if (ViewTreeUtils.isDescendantOf(targetView, activity)) {
					bstrap.sendTouchEvent(event);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public static void onDispatchTouchEvent(MotionEvent event) {
		final Bootstrap bs = Bootstrap.getInstance();

		bs.sendTouchEvent(event);
	}

	@SuppressWarnings("unused")
	public static void onDispatchKeyEvent(KeyEvent event) {
		final Bootstrap bs = Bootstrap.getInstance();

		try {

			Map eventData = new HashMap(4);

			eventData.put("t", 1);
			eventData.put("act", event.getAction());
			eventData.put("kc", event.getKeyCode()); // kc = keyCode
			Event evt = new Event(3, eventData);
			bs.eventQueue.addEvent(evt);


		} catch (Exception ex) {
		}
	}

	@SuppressWarnings("unused")
	public static void startActivity(Activity activity, Intent intent) {
		final Bootstrap bs = Bootstrap.getInstance();
	}

	/**
	 * Queues event type 9 describing an intent the app starts; intents with no action are skipped.
	 * If JSON conversion fails part way, the keys added before the failure remain.
	 */
	public static void startActivityForResult(final Activity callingActivity, final Intent intent, final int requestCode) {

		final Bootstrap bs = Bootstrap.getInstance();
		if (intent == null || intent.getAction() == null) {
			return;
		}

		Map data = new HashMap();
		data.put(StringConstants.KEY_ACTIVITY, callingActivity.getClass().getName());
		data.put(StringConstants.KEY_REQUEST_CODE, requestCode);
		data.put(StringConstants.KEY_TYPE, intent.getType());
		data.put(StringConstants.KEY_ACTION, intent.getAction());

		try {

			data.put(StringConstants.KEY_CATEGORIES, JsonUtils.setToJsonArray(intent.getCategories()));
			data.put(StringConstants.KEY_EXTRAS, JsonUtils.bundleToJson(intent.getExtras()));
			data.put(StringConstants.KEY_RESOLVED_ACTIVITIES, JsonUtils.listToJsonArray(bs.resolveIntentActivities(callingActivity, intent)));
		} catch (JSONException e) {
			Log.e(TAG, "Could not serialize", e);
		}

		/* Add event to queue */
		Event event = new Event(9, data);
		bs.eventQueue.addEvent(event);
	}

	@SuppressWarnings("unused")
	public static void onFragmentResumed(Object fragment) {
		final Bootstrap bs = Bootstrap.getInstance();

		bs.currentActivityName = fragment.getClass().getName();
		bs.onFragmentChanged(fragment);
	}


	/**
	 * Matches the whole string: at least one character, then ";AFMA_OpenNativeApp('", a quoted
	 * value with no quote inside, a closing ")" and at least one more character. For
	 * "x;AFMA_OpenNativeApp('abc').y", group 1 is "abc", which is decoded and stored for the
	 * WebView.
	 */
	private void recordNativeAppUrl(WebView webView, String url) {
		Pattern p = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$");
		Matcher m = p.matcher(url);
		if (m.matches()) {
			String nativeUrl = CrashReportStore.decodeHexEscapes(m.group(1));
			nativeAppUrls.put(webView, nativeUrl);
		}
	}

	/**
	 * @param activity
	 * @return true if the provided activity is the app's main activity, false otherwise
	 */
	private boolean isMainActivity(Activity activity) {
		try {
			return (mainActivityClass.equals(activity.getClass().getCanonicalName()));
		} catch (Exception ex) {
			return false;
		}
	}

	private void onFragmentChanged(Object fragment) {
		currentActivityName = fragment.getClass().getName();
		reportActivityChange();
	}

	/**
	 * Emits event type 18 only when the name differs from the last one sent, so resuming the same
	 * screen again adds nothing.
	 */
	private void reportActivityChange() {
		if (currentActivityName != null && !currentActivityName.equals(lastActivityName)) {
			lastActivityName = currentActivityName;

			Map data = new HashMap(2);
			data.put("name", currentActivityName);

			Event event = new Event(18, data);
			eventQueue.addEvent(event);
		}
	}


	/*
	 * <p>Log the checkpoint text</p>
	 */
	private static void logCheckpoint(String text) {
        if (text != null) {
            Log.d("lanviza-checkpoint", text);
        }
    }

	private static void logFlight(String text) {
		if (text != null) {
            Log.d("testflight", text);
        }
    }

	private String mainActivityClass;

	private String installerPackage;

	/**
	 * Returns the application labels, not activity names, of every activity matching the intent;
	 * two matches from one app give the same label twice.
	 */
	public List resolveIntentActivities(Context ctx, Intent intent) {
		List activityLabels = new ArrayList();
		PackageManager pkgMgr = ctx.getPackageManager();
		List activities = pkgMgr.queryIntentActivities(intent, 0);

		if (activities != null) {
			for (ResolveInfo info : (List<ResolveInfo>) activities) {
				activityLabels.add(info.activityInfo.applicationInfo.loadLabel(pkgMgr).toString());
			}
		}

		return activityLabels;
	}

	private static void resetTimers() {
	}

	/**
	 * Same event as the static startActivityForResult, built on this instance.
	 */
	private void sendActivityIntent(Activity activity, Intent intent, int requestCode) {

		if (intent == null || intent.getAction() == null) {
			return;
		}

		Map data = new HashMap();
		data.put(StringConstants.KEY_ACTIVITY, activity.getClass().getName());
		data.put(StringConstants.KEY_REQUEST_CODE, requestCode);
		data.put(StringConstants.KEY_TYPE, intent.getType());
		data.put(StringConstants.KEY_ACTION, intent.getAction());

		try {

			data.put(StringConstants.KEY_CATEGORIES, JsonUtils.setToJsonArray(intent.getCategories()));
			data.put(StringConstants.KEY_EXTRAS, JsonUtils.bundleToJson(intent.getExtras()));
			data.put(StringConstants.KEY_RESOLVED_ACTIVITIES, JsonUtils.listToJsonArray(resolveIntentActivities(activity, intent)));
		} catch (JSONException e) {
			Log.e(TAG, "Could not serialize", e);
		}

		/* Add event to queue */
		Event event = new Event(9, data);
		eventQueue.addEvent(event);
	}

	private void setTouchTarget(View view) {
		touchTargetRef = new WeakReference(view);
	}

	/**
	 * True only when the target view is still alive and shown.
	 */
	private boolean isTouchTargetShown() {
		if (touchTargetRef != null && touchTargetRef.get() != null && ((View) touchTargetRef.get()).isShown()) {
			return true;
		}
		return false;
	}

	private void sendTouchEvent(MotionEvent event) {
		try {
			Map eventData = new HashMap(4);
			eventData.put("t", 0);
			eventData.put("act", event.getAction());
			eventData.put("x", (int) event.getRawX());
			eventData.put("y", (int) event.getRawY());
			Event evt = new Event(3, eventData);
			eventQueue.addEvent(evt);
		} catch (Exception ex) {
		}
	}

	private void sendKeyEvent(KeyEvent event) {
		try {
			Map eventData = new HashMap(4);
			eventData.put("t", 1);
			eventData.put("act", event.getAction());
			eventData.put("kc", event.getKeyCode());
			Event evt = new Event(3, eventData);
			eventQueue.addEvent(evt);
		} catch (Exception ex) {
		}
	}

	/**
	 * Same root-tree check as oTE, built on this instance.
	 */
	private void onViewTouched(View view, MotionEvent event) {
		if (touchTargetRef != null) {
			Object targetRef = touchTargetRef.get();
			if (targetRef != null) {
				View targetView = (View) targetRef;
				// iterate to root parent
				while (targetView.getRootView() != null && targetView != targetView.getRootView()) {
					targetView = targetView.getRootView();
				}
				if (ViewTreeUtils.isDescendantOf(targetView, view)) {
					sendTouchEvent(event);
				}
			}
		}
	}

	/**
	 * Returns the existing wrapper for a holder or creates and stores one. null stays null, and
	 * the holder is returned unwrapped when not recording.
	 */
	private SurfaceHolder getOrWrapHolder(SurfaceHolder originalHolder) {
		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			return originalHolder;
		}

		BitmapSurfaceHolder overlayHolder = (BitmapSurfaceHolder) surfaceWrappers.get(originalHolder);
		if (overlayHolder == null) {
			overlayHolder = new BitmapSurfaceHolder(originalHolder);
			surfaceWrappers.put(originalHolder, overlayHolder);
		}

		return overlayHolder;
	}

	/**
	 * Always makes a new wrapper for the holder, replacing any stored one.
	 */
	private SurfaceHolder wrapNewHolder(SurfaceHolder originalHolder) {
		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			return originalHolder;
		}

		SurfaceHolder overlayHolder = new BitmapSurfaceHolder(originalHolder);
		surfaceWrappers.put(originalHolder, overlayHolder);

		return overlayHolder;
	}

	/**
	 * Stores the new wrapper under the view's holder, not the holder passed in.
	 */
	private SurfaceHolder wrapSurfaceViewHolder(SurfaceView surfaceView, SurfaceHolder originalHolder) {
		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			return originalHolder;
		}

		SurfaceHolder overlayHolder = new BitmapSurfaceHolder(originalHolder);
		surfaceWrappers.put(surfaceView.getHolder(), overlayHolder);

		return overlayHolder;
	}

	/**
	 * Looks up by the holder passed in but stores a new wrapper under the view's holder.
	 */
	private SurfaceHolder getOrWrapSurfaceViewHolder(SurfaceView surfaceView, SurfaceHolder originalHolder) {
		if (originalHolder == null) {
			return null;
		}

		if (!options.recordVideo() || !APP_STATE_PROVIDER.isSessionActive()) {
			return originalHolder;
		}

		BitmapSurfaceHolder overlayHolder = (BitmapSurfaceHolder) surfaceWrappers.get(originalHolder);
		if (overlayHolder == null) {
			overlayHolder = new BitmapSurfaceHolder(originalHolder);
			surfaceWrappers.put(surfaceView.getHolder(), overlayHolder);
		}

		return overlayHolder;
	}

	/**
	 * Copies the canvas into the view's wrapper when one exists.
	 */
	private void drawOverlay(SurfaceView surfaceView, Canvas canvas) {
		BitmapSurfaceHolder overlayRenderer = (BitmapSurfaceHolder) surfaceWrappers.get(surfaceView.getHolder());
		if (overlayRenderer != null) {
			overlayRenderer.drawMirror(canvas);
		}
	}

	/**
	 * If allocation fails, for example with OutOfMemoryError, the size resets to 0x0, which stops
	 * captureGlFrameSafe from reading.
	 */
	private void resizeCapture(int width, int height) {
		try {
			if (captureWidth != width || captureHeight != height) {
				captureWidth = width;
				captureHeight = height;
				pixels = new int[captureWidth * captureHeight];
				pixelBuffer = IntBuffer.wrap(pixels);
			}
		} catch (Throwable t) {
			captureWidth = 0;
			captureHeight = 0;
			pixels = null;
			pixelBuffer = null;
		}
	}

	/**
	 * True when every leaf under the group is a SurfaceView; nested groups are checked
	 * recursively, and an empty group counts as true.
	 */
	private boolean containsOnlySurfaceViews(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				if (!containsOnlySurfaceViews((ViewGroup) child)) {
					return false;
				}
			} else if (!(child instanceof SurfaceView)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * False when no activity is resumed; otherwise checks the window's root view tree.
	 */
	private boolean isSurfaceOnlyWindow() {
		Activity activity = getCurrentActivity();
		if (activity == null) {
			return false;
		}

		return containsOnlySurfaceViews((ViewGroup) activity.getWindow().getDecorView().getRootView());
	}

	/**
	 * Asks EGL for the surface width through a one-element out array.
	 */
	private static int querySurfaceWidth(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		int[] value = new int[1];
		egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, value);
		return value[0];
	}

	private static int querySurfaceHeight(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		int[] value = new int[1];
		egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, value);
		return value[0];
	}

	/**
	 * Reads the frame on the GL thread, where the EGL context is current, and posts the conversion
	 * to screenshotHandler. Checks run in order: video on, Wi-Fi if required, an active session,
	 * the interval, and no capture in flight. A missing Wi-Fi connection records a
	 * data-unavailable event only once, thanks to dataAvailable.
	 */
	private void captureEglFrame(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		frameCount++;

		try {
			if (!options.recordVideo()) {
				return;
			}

			if (options.recordOnlyOnWifi() && !NetworkUtils.isWifiConnected()) {
				onDataNetworkUnavailable();
				return;
			}

			if (!APP_STATE_PROVIDER.isSessionActive()) {
				return;
			}

			if (System.currentTimeMillis() - lastCaptureTime < options.screenshotInterval()) {
				return;
			}

			if (screenshotPending || capturing) {
				return;
			}

			// released by screenshotTask once the pixels are processed
			capturing = true;

			GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
			int width = querySurfaceWidth(egl, display, surface);
			int height = querySurfaceHeight(egl, display, surface);
			// A new size reallocates the shared pixel array and its wrapping buffer together.
			if (captureWidth != width || captureHeight != height) {
				captureWidth = width;
				captureHeight = height;
				pixels = new int[captureWidth * captureHeight];
				pixelBuffer = IntBuffer.wrap(pixels);
			}

			long start = System.currentTimeMillis();
			gl.glReadPixels(0, 0, captureWidth, captureHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			frameTimings.readTime += System.currentTimeMillis() - start;

			screenshotHandler.post(screenshotTask);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void onEglSwapBuffers(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		final Bootstrap bs = getInstance();
		bs.captureEglFrame(egl, display, surface);
	}

	/**
	 * Captures, then returns the GL object the Corona hook gave it.
	 */
	private GL10 passGlFrame(GL10 gl10) {
		captureGlFrameSafe(gl10);
		return gl10;
	}

	/**
	 * Captures synchronously on the GL thread after glFinish, so the frame is fully rendered
	 * before it is read. Needs a positive size from resizeCapture. Red and blue are swapped and
	 * rows are read last to first before the bitmap goes to captureTask. capturing is always
	 * cleared in finally.
	 */
	private GL10 captureGlFrameSafe(GL10 gl10) {
		if (captureWidth > 0 && captureHeight > 0) {
			frameCount++;

			if (options != null && options.recordVideo()) {
				if (options.recordOnlyOnWifi() && !NetworkUtils.isWifiConnected()) {
					onDataNetworkUnavailable();
					return gl10;
				}

				if (!APP_STATE_PROVIDER.isSessionActive()) {
					return gl10;
				}

				if (System.currentTimeMillis() - lastCaptureTime < options.screenshotInterval()) {
					return gl10;
				}

				try {
					if (screenshotPending || capturing) {
						return gl10;
					}

					capturing = true;
					gl10.glFinish();

					long start = System.currentTimeMillis();
					gl10.glReadPixels(0, 0, captureWidth, captureHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
					frameTimings.readTime += System.currentTimeMillis() - start;

					long convertStart = System.currentTimeMillis();
					BitmapUtils.swapRedBlue(pixels);
					frameTimings.convertTime += System.currentTimeMillis() - convertStart;
					// GL rows run bottom-up, so the frame is handed on flipped
					captureTask.onFrameAvailable(Bitmap.createBitmap(pixels, captureWidth * (captureHeight - 1), -captureWidth, captureWidth, captureHeight, Bitmap.Config.ARGB_8888));

					lastCaptureTime = System.currentTimeMillis();
				} catch (Exception e) {
					logError("Exception", e);
				} finally {
					capturing = false;
				}
			}
		}

		return gl10;
	}

	/**
	 * Zeroes three of the accumulated timings; totalTime and compressMillis are left unchanged.
	 */
	private void resetFrameTimings() {
		frameTimings.uploadTime = 0;
		frameTimings.readTime = 0;
		frameTimings.convertTime = 0;
	}

	/**
	 * Send correlation id to server
	 */
	private void sendCorrelationId() {
		if (this.correlationId != null && !this.correlationSent && session != null) {
			this.correlationSent = true;

			JSONObject data;
			try {
				data = new JSONObject();
				data.put("correlationId", this.correlationId);

				ApiClient restClient = new ApiClient(this.serverEndpoint);

				RequestParams params = new RequestParams();
				params.put("data", data.toString());
				params.put("sessionToken", session.getKey());

				restClient.sendSessionData(params, new ResponseCallback());

			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Tells the server, at the asset's endpoint, when the given session ended, using the current
	 * time.
	 */
	private void sendSessionEnd(String sessionToken) {
		ApiClient restClient = new ApiClient(this.serverEndpoint);
		RequestParams params = new RequestParams();
		params.put("sessionToken", sessionToken);
		params.put("endTime", String.valueOf(System.currentTimeMillis()));

		restClient.endSession(params, new ResponseCallback());
	}

	/**
	 * Reads the stored token and removes it in one step; commit writes synchronously, so a crash
	 * right after cannot end the same session twice.
	 */
	private static String popPreviousSessionToken() {
		String value = Bootstrap.getInstance().getSharedPreferences().getString("previousSessionToken", null);

		SharedPreferences.Editor editor = Bootstrap.getInstance().getSharedPreferences().edit();
		editor.remove("previousSessionToken");
		editor.commit();

		return value;
	}

	/**
	 * Stored so that the next run's "ok" reply can end this session.
	 */
	private static void savePreviousSessionToken(String sessionToken) {
		SharedPreferences.Editor editor = Bootstrap.getInstance().getSharedPreferences().edit();
		editor.putString("previousSessionToken", sessionToken);
		editor.commit();
	}

	/**
	 * Forwards a location only when location recording is on and the collector exists.
	 */
	private void updateLocation(Location location) {

		// safety-check for client error
		if (options != null && options.recordLocation() && locationHook != null) {
			locationHook.onLocationChanged(location);
		}
	}

	private static void logVerbose(String message) {
        Log.v(TAG, message);
    }

	private static void logError(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

	public static void nop() {

	}

	protected static long getSessionStart() {
        return Bootstrap.sessionStartTime;
    }

	/**
	 * Stops the app's own services, so nothing of the app keeps running after the process exit
	 * that follows.
	 */
	public void killServices(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			if (packageInfo.services != null) {
				for (ServiceInfo service : packageInfo.services) {
					Intent intent = new Intent();
					intent.setClassName(context, service.name);
					context.stopService(intent);
				}
			}
		} catch (Throwable t) {
			logError("Could not stop services", t);
		}
	}

	/**
	 * Sets the class name isMainActivity compares against.
	 */
	public void setMainActivity(String activityName) {
        this.mainActivityClass = activityName;
    }

	private void shakeDialogShown(Object object) {

	}

	/**
	 * Starts true, so the first time the network is missing an event is sent; event type 15 is
	 * queued only on changes of state.
	 */
	private boolean dataAvailable = true;

	/**
	 * After data comes back, the queue is flushed so events held while offline go out.
	 */
	private void onDataNetworkAvailable() {
		if (!dataAvailable) {
			dataAvailable = true;

			HashMap event = new HashMap(2);
			event.put("data", "true");
			Event evt = new Event(15, event);


			eventQueue.addEvent(evt);

			Log.d(TAG, "Data network is available again");

			eventQueue.flush();
		}
	}

	private void onDataNetworkUnavailable() {
		if (dataAvailable) {
			dataAvailable = false;

			HashMap event = new HashMap(2);
			event.put("data", "false");
			Event evt = new Event(15, event);

			eventQueue.addEvent(evt);

			Log.d("TESTFAIRYSDK", "Data network is unavailable");
		}
	}

	private CollectorScheduler hooks;

	private boolean hooksInstalled;

	// Ends the session once it exceeds the configured length
	final class SessionLimitTask extends TimerTask {

		private SessionLimitTask() {
		}

		/**
		 * Adds the end marker, takes a last collector sample, stops all collectors, flushes, then
		 * disables the queue so nothing more is recorded.
		 */
		public void run() {
			logVerbose("Session is longer than limit of " + Math.floor(options.maxSessionLength()) + " seconds");

			HashMap extraData = new HashMap(2);
			extraData.put("type", 2);
			Event reason = new Event(16, extraData);

			// Immediately transmit this final event
			eventQueue.addEvent(reason);
			hooks.run();
			hooks.stopAll();
			eventQueue.flush();
			eventQueue.disable(true);
		}
	}

	/**
	 * size is reported to the traffic monitor as the upload's size on success; failure releases
	 * the pending flag so capture resumes.
	 */
	final class ScreenshotCallback extends ResponseCallback {
		private int size;

		public ScreenshotCallback(int size) {
			this.size = size;
		}

		@Override
		public void onFailure(Throwable throwable, String responseString) {
			super.onFailure(throwable, responseString);
			logVerbose("Failed to send screenshot # " + screenshotSeq + ", Message: " + throwable.getMessage());
			onDataNetworkUnavailable();

			resetScreenshotPending();
		}

		@Override
		public void onSuccess(String responseString) {
			super.onSuccess(responseString);
			// trafficMonitor is null when traffic recording is off.
			if (trafficMonitor != null)
				trafficMonitor.onScreenshotSent(0L, size);

			onDataNetworkAvailable();

			clearScreenshotState();
		}
	}

	// Reads recorded audio periodically until the session ends
	final class AudioRecordTask extends TimerTask {
		private boolean flushing = false;
		private InstrAudioRecord recorder;
		private byte[] buffer;

		public AudioRecordTask(InstrAudioRecord audioRecord, int bufferSize) {
			super();
			this.recorder = audioRecord;
			this.buffer = new byte[bufferSize];
		}

		public void run() {
			if (Bootstrap.APP_STATE_PROVIDER.isSessionActive()) {
				if (inBackground && !flushing) {
					flushing = true;
					recorder.flushGracefully();
					return;
				} else if (!inBackground && flushing) {
					flushing = false;
				} else if (flushing) {
					return;
				}

				recorder.read(buffer, 0, buffer.length);
			} else {
				// Session is no longer valid
				Log.v(TAG, "Session is no longer valid, stopping audio recording");
				recorder.stop();
				cancel();
			}
		}
	}

	/**
	 * <p>Resets the accumulated frame timings</p>
	 *
	 * @see TimerTask
	 */
	final class ResetStatsTask extends TimerTask {

		private ResetStatsTask() {
			// do nothing
		}

		public void run() {
			resetTimers();
			resetFrameTimings();
		}
	}

	/**
	 * Reports the frames drawn since the last run together with the GL draw statistics, then
	 * zeroes the draw statistics. With 30 frames in the last second, fps is 30; a second with no
	 * frames sends nothing.
	 */
	final class FpsReportTask extends TimerTask {

		private FpsReportTask() {
			// do nothing
		}

		@Override
		public final void run() {
			final int framesRecentlyReceived = frameCount;
			frameCount = 0;

			if (framesRecentlyReceived <= 0) {
				return;
			}

			try {

				Map fpsData = new HashMap();
				fpsData.put("fps", framesRecentlyReceived);
				fpsData.put("drawCalls", glStats.drawCalls);
				fpsData.put("triangles", glStats.triangles);
				Event event = new Event(11, fpsData);

				eventQueue.addEvent(event);
				glStats.drawCalls = 0;
				glStats.triangles = 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Every 60 s, starting at once, queues a type-0 event with no data and flushes, so queued
	 * events go out at least that often.
	 */
	final class HeartbeatTask extends TimerTask {

		private HeartbeatTask() {
			// do nothing
		}

		@Override
		public final void run() {

			if (eventQueue != null) {
				Event fat = new Event(0);

				eventQueue.addEvent(fat);
				eventQueue.flush();
			}
		}
	}

	/**
	 * Installs the crash handler again five seconds after the session starts.
	 */
	final class ReinstallCrashHandlerTask extends TimerTask {

		private ReinstallCrashHandlerTask() {
			// do nothing
		}

		@Override
		public final void run() {

			crashHandler.install();
		}
	}

	/**
	 * Checks every second for a pending expiry notice and shows it over the current activity; it
	 * waits while no activity is resumed.
	 */
	final class ExpiryCheckTask extends TimerTask {

		private ExpiryCheckTask() {
			// do nothing
		}

		@Override
		public final void run() {

			if (expiryInfo == null)
				return;

			Activity activity = getCurrentActivity();

			if (activity == null) {
				return;
			}

			buildExpired(activity);
		}
	}

	/**
	 * Once the notice is shown, the session and the notice are both cleared, so it appears once.
	 * If showing throws, both stay set and the next tick tries again.
	 */
	private void buildExpired(Activity activity) {
        if (expiryInfo == null) {
            return;
        }

        try {
            expiryInfo.show(activity);

            session = null;
            expiryInfo = null;
        } catch (Throwable e) {
            Log.w(TAG, "BuildExpired Throwable", e);
        }
    }

	/**
	 * Builds the device description; numeric values are stored as strings. An exception ends
	 * collection at that point.
	 */
	private static JSONObject collectDeviceData(Context activity) {
		JSONObject data = new JSONObject();

		try {
			DeviceInfo device = new DeviceInfo();
			int cpuCount = device.getCpuCores();
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			int screenDensity = metrics.densityDpi;

			data.put("product", Build.PRODUCT);
			data.put("deviceModel", Build.MODEL);
			data.put("brand", Build.BRAND);
			data.put("bootloader", Build.BOOTLOADER);
			data.put("board", Build.BOARD);
			data.put("deviceId", Build.ID);
			data.put("device", Build.DEVICE);
			data.put("display", Build.DISPLAY);
			data.put("manufacturer", Build.MANUFACTURER);
			data.put("osRelease", Build.VERSION.RELEASE);
			data.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
			data.put("screenWidth", String.valueOf(screenWidth));
			data.put("screenHeight", String.valueOf(screenHeight));
			data.put("screenDensity", String.valueOf(screenDensity));
			data.put("cpuCores", String.valueOf(cpuCount));
			data.put("abi", Build.CPU_ABI);
			data.put("abi2", Build.CPU_ABI2);
			data.put("memorySize", String.valueOf(device.getMemorySize()));
			data.put("osVersion", System.getProperty("os.version"));
			data.put("isRoot", String.valueOf(DeviceInfo.isRooted()));
			data.put("localeCountry", Locale.getDefault().getCountry());
			data.put("localeLanguage", Locale.getDefault().getLanguage());

		} catch (Exception e) {
            // keep whatever was collected so far
        }

		return data;
	}

	/**
	 * Hands the bitmap made by screenshotTask to the capture task and clears the field, so each
	 * frame is passed on once.
	 */
	final class ScreenshotWorker implements Runnable {
		private Bootstrap outer;

		public ScreenshotWorker(final Bootstrap outer) {
			super();
			this.outer = outer;
		}

		public void run() {
			// hand the last captured frame over to the capture task
			Bitmap bitmap = outer.lastBitmap;
			outer.lastBitmap = null;
			if (bitmap != null) {
				outer.captureTask.onFrameAvailable(bitmap);
			}
		}
	}

	/**
	 * Ads found in the last captured view tree; the screenshot upload describes the first one.
	 */
	List<AdView> adInfoList = null;

	final String screenshotActivityName() {
		return getCurrentActivityName();
	}

	final void setLastViewNode(ViewNode viewNode) {
		viewSnapshot = viewNode;
	}

	final void log(String message) {
		logVerbose(message);
	}

	final void setScreenshotPending(boolean pending) {
		screenshotPending = pending;
	}

	/**
	 * Marks a screenshot as in flight, so every capture path skips frames until
	 * clearScreenshotState or resetScreenshotPending runs.
	 */
	final void submitScreenshot(JsonUtils screenshot) {
		screenshotPending = true;
	}

	final void onScreenshotFailed() {
		clearScreenshotState();
	}

	/**
	 * Drops the held bitmap and view snapshot and releases the pending flag so the next frame can
	 * be captured.
	 */
	final void clearScreenshotState() {
		lastBitmap = null;
		viewSnapshot = null;
		screenshotPending = false;
		System.currentTimeMillis();
	}

	protected void resetScreenshotPending() {
		this.screenshotPending = false;
		System.currentTimeMillis();
	}

	private String getCurrentActivityName() {
		return this.currentActivityName;
	}

	/**
	 * Reports upload results from the capture task: a sent screenshot marks the network as
	 * available and is counted when traffic recording is on; a skipped one marks it as
	 * unavailable.
	 */
	class ScreenshotCaptureListener implements ScreenshotTask.ScreenshotListener {

		private Bootstrap outer;

		/**
		 * @param bootstrap
		 */
		public ScreenshotCaptureListener(Bootstrap bootstrap) {
			this.outer = bootstrap;
		}

		public String getActivityName() {
			return outer.getCurrentActivityName();
		}

		@Override
		public void onScreenshotSent(int seq) {
			// trafficMonitor is null when traffic recording is off.
			if (outer.trafficMonitor != null)
				outer.trafficMonitor.onScreenshotSent(0L, seq);
			outer.onDataNetworkAvailable();
		}

		@Override
		public void onScreenshotSkipped() {
			outer.onDataNetworkUnavailable();
		}
	}

	/**
	 * Opens the feedback screen directly on a shake, with no yes/no prompt; it is used by the
	 * shake dialog detector.
	 */
	final class ShakeDialogCallback implements ShakeDetector.ShakeListener {

		private Bootstrap outer;

		ShakeDialogCallback(Bootstrap outer) {
			this.outer = outer;
		}

		@Override
		public void onShake() {
			outer.showFeedbackActivity();
		}
	}

	/**
	 * Sends device and tester information to the server to start the session
	 */
	final class DeviceInfoTask implements Runnable {
		private Bootstrap outer;

		private DeviceInfoTask() {
			this.outer = Bootstrap.this;
		}

		@Override
		public void run() {
			JSONObject data = outer.getDeviceData();

			String sessionData = outer.testerId + "-" + outer.appId + "-" + outer.buildId + "-" + outer.secret;

			RequestParams params = new RequestParams();
			params.put(StringConstants.PARAM_SESSION_DATA, sessionData);
			params.put(StringConstants.PARAM_START_TIME, String.valueOf(sessionStartTime));
			params.put(StringConstants.PARAM_DEVICE_DATA, data.toString());
			params.put(StringConstants.PARAM_INSTALLER, outer.installerPackage);
			params.put(StringConstants.PARAM_SDK_VERSION, "20160501-6688cdf");
			params.put(StringConstants.PARAM_API_VERSION, "2");
			params.put("wifi", NetworkUtils.isWifiConnected() ? "on" : "off");

			ApiClient restClient = new ApiClient(outer.serverEndpoint);
			restClient.createSession(params, serverCallback);

		}
	}

	/**
	 * Handles the session request reply. An "ok" reply sets up the session, endpoint and event
	 * sender. A "fail" reply clears the session and may set an expiry notice. No answer switches
	 * the queue to offline mode.
	 */
	private ResponseCallback serverCallback = new ResponseCallback() {
		// An upgrade URL wins over a dialog; a dialog counts only with title, button and action
		// all present, and anything else gives ExpiryNoneInfo.
		private ExpiredSessionHandler parseExpiration(JSONObject serverResponse) throws JSONException {
			if (serverResponse.has("upgradeUrl")) {
				UpgradeInfo upgradeInfo = new UpgradeInfo(true);
				upgradeInfo.setUpgradeUrl(serverResponse.getString("upgradeUrl"));
				if (serverResponse.has("appName")) {
					upgradeInfo.setAppName(serverResponse.getString("appName"));
				}
				if (serverResponse.has("newVersion")) {
					upgradeInfo.setNewVersion(serverResponse.getString("newVersion"));
				}
				return upgradeInfo;
			}

			JSONObject dialog;
			if (serverResponse.has("dialog") && (dialog = serverResponse.getJSONObject("dialog")).has("title")
					&& dialog.has("button") && dialog.has("action")) {
				ExpiryDialogInfo dialogInfo = new ExpiryDialogInfo();
				dialogInfo.setTitle(dialog.getString("title"));
				dialogInfo.setButton(dialog.getString("button"));
				dialogInfo.setAction(dialog.getString("action"));
				Log.d(TAG, "Displaying expiration message: " + dialogInfo.getTitle() + " with button " + dialogInfo.getButton());
				return dialogInfo;
			}

			return new ExpiryNoneInfo();
		}

		@Override
		public void onSuccess(String responseString) {

			try {
				Log.v(TAG, "Received response from server");

				JSONObject serverResponse = new JSONObject(responseString);

				String key;
				String status = serverResponse.getString("status");

				// For an "ok" reply, the server's options replace the asset's and are saved, the
				// endpoint is completed, and the session is created and passed to the capture task
				// and event queue. Queued events are flushed, the previous session is ended, and
				// microphone and camera start if the new options ask for them.
				if (status != null && status.equals("ok")) {

					key = serverResponse.getString("sessionToken");

					if (serverResponse.has("options")) {
						String serverOptions = serverResponse.getString("options");
						Bootstrap.getInstance().setOptions(serverOptions);
						Bootstrap.this.getSessionAsset().saveOptions(serverOptions);
					}

					String endpoint = serverResponse.getString("endpointAddress");
					if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
						String scheme = (serverEndpoint != null && serverEndpoint.startsWith("http://")) ? "http://" : "https://";
						endpoint = scheme + endpoint + "/services/";
					}

					logVerbose("Using " + endpoint + " as our endpoint for events");

					if (testerId == 0) {
						// The server's random credentials are adopted only for an unknown tester,
						// when the asset has the "anonymous" option or the device has no accounts;
						// they are saved for later runs.
						if (serverResponse.has("credentials") && (sessionAsset.hasOption("anonymous") || AccountUtils.getAccounts(accountManager, null).size() == 0)) {
							/*
							 * We have no known user, so lets use the random credentials the server provided
					         */
							JSONObject credentials = serverResponse.getJSONObject("credentials");
							testerId = credentials.getInt("testerId");
							secret = credentials.getString("secret");
							sessionAsset.saveTester(testerId, secret);
						}
					}

					session = new KeyValue(key, endpoint);

					captureTask.setSession(session);
					eventQueue.setTokenProvider(Bootstrap.this.session);
					eventQueue.renamePersistedFiles();

					restClient = new ApiClient(session.getValue());
					eventQueue.setSender(restClient);
					// start flushing offline mode
					eventQueue.flush();

					//send correlation id if set at the first place
					sendCorrelationId();

					// previous sessions might be saved, so check here and
					// trigger session end for last one
					String sessionToken = popPreviousSessionToken();
					if (sessionToken != null) {
						sendSessionEnd(sessionToken);
					}

					//Persist session token into storage
					savePreviousSessionToken(session.getKey());

					// check again, because options may have changed
					if (options.recordMicrophone()) {
						startMicrophone();
					}

					if (options.isFrontCameraEnabled()) {
						startFrontCamera();
					}

				}

				// Code 100 only disables the queue, 101 reads an expiry notice from the reply, and
				// 119 switches to offline mode and returns without disabling. Any other code sets
				// an empty notice.
				if (status != null && status.equals("fail")) {
					session = null;

					int code = serverResponse.getInt("code");

					switch (code) {
						case 100:
							break;
						case 101:
							expiryInfo = parseExpiration(serverResponse);
							break;
						case 119:
							enterOfflineMode();
							return;
						default:
							expiryInfo = new ExpiryNoneInfo();
							break;
					}

					// clear events and prevent other events from being queued up
					eventQueue.clearEvents();
					eventQueue.disable(true);

				}

			} catch (Throwable ex) {
				logError("Throwable", ex);
			}
		}


		@Override
		public void onFailure(Throwable error, String msg) {
			super.onFailure(error, msg);

			enterOfflineMode();

		}

		// Queues the type-1 marker and lets the queue keep events for later instead of dropping
		// them.
		private void enterOfflineMode() {
			logVerbose("Could not connect to server endpoint " + serverEndpoint + ", setting event queue to offline mode");

			sendSessionEvent(1);

			eventQueue.enableOfflineMode();
		}
	};

	/**
	 * Secure-view tags are consumed and not forwarded. Correlation tags set the id and are still
	 * forwarded as log events. Non-numeric secure-view text throws and the line is dropped, as are
	 * lines hitting OutOfMemoryError.
	 */
	private LogListener logListener = new LogListener() {
		@Override
		public void onLogLine(String level, String tag, String text) {
			try {
				if (tag.equals(SECURE_VIEW_ID_KEY)) {
					Integer viewId = Integer.valueOf(text);
					ScreenshotTask.ignoreViewId(viewId);
					return;
				}

				if (tag.equals(CORRELATION_ID_KEY) || tag.equals(CORRELATION_KEY)) {
					if (correlationId == null) {
						correlationId = text;
						sendCorrelationId();
					} else {
						logVerbose("Correlation id already sent, ignoring request");
					}
				}

				if (!tag.equals(DALVIKVM_TAG) && !tag.equals(LIBC_TAG) && !tag.equals(MEMMALLOC_TAG)
						&& !tag.equals(NATIVE_CRYPTO_TAG)) {
					Map data = new HashMap(4);
					data.put(LEVEL_KEY, level);
					data.put(TAG_KEY, tag);
					data.put(TEXT_KEY, text);
					Event event = new Event(1, data);
					eventQueue.addEvent(event);
				}
			} catch (Exception e) {
				// the log line is dropped
			} catch (OutOfMemoryError e) {
				// the log line is dropped
			}
		}

		// The file reader falls back once to LogcatReader. A LogcatReader failure queues the
		// type-3 marker and flushes.
		@Override
		public void onLogReaderFailed() {
			if (logReader instanceof LogFileReader) {
				logVerbose("LogFileReader fail, start LogcatReader");
				logReader = new LogcatReader(this);
				logReader.start();
				return;
			}

			eventQueue.addEvent(buildSessionEvent(3));
			eventQueue.flush();
		}
	};

	/**
	 * Each battery change is queued as event type 7 with the receiver's data map.
	 */
	private BatteryListener batteryListener = new BatteryListener() {
		@Override
		public void onBatteryChanged(Map data) {
			Event event = new Event(7, data);
			eventQueue.addEvent(event);
		}
	};

	/**
	 * Session markers are event type 16 with a type number; this file uses 1 for offline, 2 for
	 * the session limit, 3 for log reader failure, 4 for background and 5 for foreground.
	 */
	private void sendSessionEvent(int type) {
		Map map = new HashMap(1);
		map.put("type", type);

		Event event = new Event(16, map);

		eventQueue.addEvent(event);
	}

	/**
	 * Builds the same marker as sendSessionEvent without queueing it, for use from static or
	 * listener code.
	 */
	private static Event buildSessionEvent(int type) {
		Map map = new HashMap(1);
		map.put("type", type);

		Event event = new Event(16, map);
		return event;
	}

	private Handler screenshotHandler;

	/**
	 * Starts the feedback screen with the session token, the seconds since the start as a float
	 * (90500 ms gives 90.5) and the asset's endpoint. Nothing happens without a resumed activity
	 * or a session.
	 */
	private void showFeedbackActivity() {
		Activity activity = getCurrentActivity();
		if (activity == null || session == null)
			return;

		float elapsed = (System.currentTimeMillis() - sessionStartTime) / 1000.0F;


		Intent i = new Intent(activity, ProvideFeedbackActivity.class);

		i.putExtra(StringConstants.EXTRA_SESSION_TOKEN, session.getKey());
		i.putExtra(StringConstants.EXTRA_SESSION_TIME, elapsed);
		i.putExtra(StringConstants.EXTRA_SERVER_ENDPOINT, getSessionAsset().getServerEndpoint());
		FeedbackOptions feedbackOptions = new FeedbackOptions.Builder().build();
		i.putExtra(StringConstants.extraFeedbackOptions, feedbackOptions);
		ProvideFeedbackActivity.setCallback(feedbackOptions.getCallback());

        activity.startActivity(i);
	}
}
