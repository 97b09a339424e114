/*
 * Holds the state for a shake-to-give-feedback prompt: the shown AlertDialog, the session, the
 * feedback options and three dialog listeners that all point back to this object. The context
 * constructor first checks that ProvideFeedbackActivity resolves from the manifest; if it does
 * not, it logs an error and leaves every field except the listeners null. Otherwise it creates a
 * ShakeDetector2 whose callback is a FeedbackPrompter. registerShakeListener attaches that
 * detector to the accelerometer, a shake shows the prompt, and its Yes button calls
 * showFeedbackActivity.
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

import com.lanviza.session.SessionInfo;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.api.ViewTree;
import com.lanviza.util.WindowManagerViews;

import java.util.List;

public class FeedbackDialog {

    /**
     * Non-null only while a prompt is shown; FeedbackPrompter checks it to avoid stacking prompts,
     * and the three listeners reset it.
     */
    AlertDialog dialog;

    SessionInfo session;

    FeedbackOptions feedbackConfig;

    DialogInterface.OnClickListener yesListener = new OpenFeedbackClickListener(this);
    DialogInterface.OnClickListener noListener = new DismissClickListener(this);
    DialogInterface.OnCancelListener cancelListener = new CancelClickListener(this);

    ShakeDetector2 shakeDetector;

    public FeedbackDialog(Context applicationContext, SessionInfo session, FeedbackOptions config) {
        Intent feedbackActivityIntent = new Intent(applicationContext, ProvideFeedbackActivity.class);
        List<ResolveInfo> activities = applicationContext.getPackageManager().queryIntentActivities(feedbackActivityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isFeedbackActivitySet = activities.size() > 0;

        if (!isFeedbackActivitySet) {
            Log.e("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
            return;
        }

        shakeDetector = new ShakeDetector2();
        shakeDetector.setCallback(new FeedbackPrompter(this, session));
        this.session = session;
        this.feedbackConfig = config;
    }

    void showFeedbackActivity() {
        View[] views = WindowManagerViews.getViews();
        // The activity that owns the current window views launches the feedback activity; if there
        // is no such activity, nothing starts.
        Activity hostActivity = ViewTree.findActivity(views);
        if (hostActivity == null) {
            return;
        }

        // Seconds since the session started, as a float; for example, 90500 ms elapsed gives 90.5.
        float timeAtFeedback = (System.currentTimeMillis() - session.getSessionStartTime()) / 1000f;

        Intent intent = new Intent(hostActivity, ProvideFeedbackActivity.class);
        intent.putExtra(ResourceStrings.EXTRA_SESSION_ID, session.getSessionConfig().getSessionToken());
        intent.putExtra(ResourceStrings.EXTRA_FEEDBACK_TIME, timeAtFeedback);
        intent.putExtra(ResourceStrings.EXTRA_FEEDBACK_OPTIONS, feedbackConfig);
        intent.putExtra(ResourceStrings.EXTRA_SESSION_URL, session.getSessionUrl());
        hostActivity.startActivity(intent);
    }

    /**
     * Needs the manifest check in the constructor to have passed, since shakeDetector stays null
     * when it returned early.
     */
    public void registerShakeListener(SensorManager mSensorManager) {
        mSensorManager.registerListener(shakeDetector, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public FeedbackDialog() {
    }
}
