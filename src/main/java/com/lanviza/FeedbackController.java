/*
 * Connects shake detection to the feedback screen. The constructor first checks that
 * ProvideFeedbackActivity resolves in the app. Only if it does, the constructor builds a
 * ShakeDetector whose FeedbackPrompt listener shows a confirmation dialog. The dialog's button and
 * cancel listeners are created up front and shared with that prompt. registerSensor feeds
 * accelerometer events to the detector. showFeedbackActivity opens either the built-in form with
 * session extras or an external feedback URL carrying query parameters that describe the session.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.api.ApiClient;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.WindowManagerViews;
import com.lanviza.view.ViewTreeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A thin wrapper around ShakeDetect to init ShakeDetector and open
 * a feedback form in response to a shake event
 */
public class FeedbackController extends FeedbackManager {

    private static String SDK_TAG = "TESTFAIRYSDK";
    private static String TEST_TAG = "SDK-TEST";
    private static String BUILD_ID = "20160501-6688cdf";
    private static String AGENT_NAME = "LanviZa-Agent-20160501-6688cdf";
    private static String SDK_VERSION = "1.2.4";

    /** Feedback settings set through the API */
    FeedbackOptions options;

    /** Single Shake Detector instance */
    ShakeDetector shakeDetector;

    /**
     * Stays null when the constructor's activity check fails; showFeedbackActivity reads it
     * without a check, so it needs the successful path to have run.
     */
    SessionInfo session;

    /**
     * These listener objects are built once per controller and attached to every prompt dialog
     * FeedbackPrompt creates.
     */
    DialogInterface.OnClickListener positiveClick;

    DialogInterface.OnClickListener negativeClick;

    DialogInterface.OnCancelListener cancelClick;


    /**
     * Leaves the detector, the session and all listeners null.
     */
    public FeedbackController() {
    }

    public FeedbackController(Context context, SessionInfo session) {
        positiveClick = new PositiveClickListener(this);
        negativeClick = new NegativeClickListener(this);
        cancelClick = new CancelListener(this);
        Intent intent = new Intent(context, ProvideFeedbackActivity.class);
        // MATCH_DEFAULT_ONLY keeps only activities that can handle this explicit intent as a
        // default launch; an empty list means the activity is not declared, so shakeDetector and
        // session stay null.
        List result = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (result.size() > 0) {
            shakeDetector = new ShakeDetector();
            shakeDetector.setListener(new FeedbackPrompt(this, session));
            this.session = session;
        } else {
            Log.e("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
        }
    }

    /**
     * Launch the feedback form screen. This will handle finding the activity
     * to start the screen from and opening the feedback url or displaying the feedback activity
     */
    void showFeedbackActivity() {
        // The activity that owns the current window views is the launch context; without one
        // nothing opens.
        Activity activity = ViewTreeUtils.findActivity(WindowManagerViews.getViews());

        if (activity == null) {
            Log.w("TESTFAIRYSDK", "openProvideFeedback failed, can't find activity");
            return;
        }

        long currentTime = System.currentTimeMillis();
        long sessionStartTime = session.getSessionStartTime();
        // Elapsed session time in seconds: a start of 10,000 ms and a current time of 12,500 ms
        // gives 2.5.
        float sessionTime = (currentTime - sessionStartTime) / 1000f;

        Intent intent;

        // Without a feedback URL, the built-in form opens with the session options, elapsed time,
        // feedback options, session token and endpoint as extras. With a URL, the built URI is opened through
        // ACTION_VIEW.
        FeedbackOptions options = this.options != null ? this.options : new FeedbackOptions.Builder().build();
        // The check uses the value from setOptions or, when none was set, a default-built options
        // object.
        if (options.getFeedbackUrl() == null) {
            // The callback is handed to the activity class statically before launch rather than
            // passed as an intent extra.
            ProvideFeedbackActivity.setCallback(options.getCallback());
            intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(StringConstants.extraOptions, session.getSessionStore().getOptions());
            intent.putExtra(StringConstants.extraSessionTime, sessionTime);
            intent.putExtra(StringConstants.extraFeedbackOptions, options);
            // The session token and server endpoint come from the session config's key and value
            // respectively.
            intent.putExtra(StringConstants.EXTRA_SESSION_TOKEN, session.getSessionConfig().getKey());
            intent.putExtra(StringConstants.EXTRA_SERVER_ENDPOINT, session.getSessionConfig().getValue());
        } else {
            Uri uri = buildFeedbackUri(activity, options.getFeedbackUrl(), sessionTime);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        // The form is started from the found activity, so it opens on top of that screen.
        activity.startActivity(intent);
    }

    private Uri buildFeedbackUri(Activity activity, String feedbackUrl, float sessionTime) {
        String sessionUrl = null;
        try {
            // The session URL is pre-encoded here and appendQueryParameter encodes values again,
            // so it ends up doubly encoded in the URI. If UTF-8 encoding failed, the value stays
            // null and the parameter is left out.
            sessionUrl = URLEncoder.encode(session.getSessionUrl(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {}
        // The path and any query already in feedbackUrl are kept, and the session parameters are
        // appended after them.
        Uri.Builder builder = Uri.parse(feedbackUrl).buildUpon();
        appendParam(builder, "sessionUrl", sessionUrl);
        appendParam(builder, "timestamp", String.valueOf(sessionTime));
        appendParam(builder, "correlationId", session.getCorrelationId());
        appendParam(builder, "email", session.getUserEmail());
        appendParam(builder, "platform", "android");
        appendParam(builder, "packageName", activity.getApplicationContext().getPackageName());
        appendParam(builder, "versionName", ApiClient.getVersionName(activity));
        appendParam(builder, "versionCode", String.valueOf(ApiClient.getVersionCode(activity)));
        return builder.build();
    }
    /**
     * Null values return the builder unchanged, so a missing email or correlation id is left out
     * instead of being sent as "null".
     */
    private static Uri.Builder appendParam(Uri.Builder builder, String key, String value) {
        return (value != null) ? builder.appendQueryParameter(key, value) : builder;
    }

    /**
     * Setup the sensor manager to listen to shake events
     */
    public void registerSensor(SensorManager sensorManager) {
        // Delivers accelerometer readings at the normal delay rate to the shake detector, which
        // calls FeedbackPrompt.onShake when it recognises a shake.
        sensorManager.registerListener(
                shakeDetector,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /** Set options from API method */
    public void setOptions(FeedbackOptions options) {
        // showFeedbackActivity reads this on each call, so new options apply to the next launch.
        this.options = options;
    }
}
