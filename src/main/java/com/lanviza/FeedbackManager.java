/*
 * Runs the shake-to-feedback flow. The constructor builds the dialog listeners, checks that
 * ProvideFeedbackActivity resolves, and only then creates a ShakeDetector reporting to a
 * FeedbackPromptTask; registerAccelerometer attaches it to the default accelerometer. The task
 * stores its prompt in the shared dialog field, which the listeners clear, and the Yes listener
 * calls showFeedbackActivity to launch the activity with session details.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.common.HexEncoder;
import com.lanviza.view.ViewTreeUtils;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.WindowManagerViews;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedbackManager {

    SessionInfo session;
    SessionConfig feedbackConfig;
    // Accelerometer listener that triggers the feedback prompt
    ShakeDetector shakeDetector;
    /**
     * The prompt currently on screen, or null; FeedbackPromptTask refuses to show another while it
     * is set, and the three listeners reset it.
     */
    AlertDialog dialog;
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnCancelListener cancelListener;

    public FeedbackManager(Context context, SessionInfo session, SessionConfig feedbackConfig) {
        // Listeners are created before the manifest check, so they exist even when feedback is
        // unavailable.
        this.positiveListener = new PositiveClickListener(this);
        this.negativeListener = new NegativeClickListener(this);
        this.cancelListener = new CancelListener(this);

        Intent intent = new Intent(context, ProvideFeedbackActivity.class);
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // If the activity is not in the manifest, the constructor returns here, and shakeDetector,
        // session and feedbackConfig stay null.
        if (!(resolveInfo.size() > 0)) {
            Log.e("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }

        this.shakeDetector = new ShakeDetector();
        this.shakeDetector.setListener(new FeedbackPromptTask(this, session));

        this.session = session;
        this.feedbackConfig = feedbackConfig;
    }

    void showFeedbackActivity() {
        View[] views = WindowManagerViews.getViews();
        Activity activity = ViewTreeUtils.findActivity(views);

        // Nothing starts unless an activity is found among the current window views.
        if (activity != null) {
            // Float division keeps fractions: a session started 2500 ms ago gives 2.5 seconds.
            float sessionSeconds = (System.currentTimeMillis() - session.getSessionStartTime()) / 1000.0f;

            Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
            intent.putExtra(Constants.EXTRA_SESSION_ID, session.getSessionConfig().getSessionToken());
            intent.putExtra(Constants.EXTRA_ELAPSED_SECONDS, sessionSeconds);
            intent.putExtra(Constants.EXTRA_APP_TOKEN, feedbackConfig.getAppToken());
            intent.putExtra(Constants.EXTRA_API_KEY, this.session.getSessionStore().getEndpointUrl());
            activity.startActivity(intent);
        }
    }

    public final void registerAccelerometer(SensorManager senManager) {
        // Assumes the constructor got past its manifest check; otherwise shakeDetector is still
        // null here.
        senManager.registerListener(this.shakeDetector, senManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Leaves every field null; showFeedbackActivity and registerAccelerometer rely on fields this
     * constructor never sets.
     */
    public FeedbackManager() {}

    public static String sha1Salted(String input, String salt) {
        MessageDigest mdSha1;

        try {
            // A missing SHA1 provider yields null rather than an exception.
            mdSha1 = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }

        // The salt goes first: salt ab with input cd hashes abcd, turned into bytes with the
        // platform default charset.
        String currentSalted = salt+input;
        byte[] data = currentSalted.getBytes();

        byte[] sha1hash = mdSha1.digest(data);
        String encoded = HexEncoder.encode(sha1hash);

        return encoded;
    }

    private static List hashAll(List list, String salt) {
        List hashed_list = new ArrayList(list.size());

        Iterator iter = list.iterator();

        while(iter.hasNext()){
            // Elements must be Strings or the cast throws; null hashes are dropped, so the result
            // can be shorter than the input.
            String sha1text = sha1Salted((String) iter.next(), salt);
            if (sha1text != null) {
                hashed_list.add(sha1text);
            }
        }

        return  hashed_list;
    }

}
