/*
 * Turns an application's activity lifecycle callbacks into foreground, background and
 * activity-name events for one listener. A resume records the activity's class name and a weak
 * reference to it, and a pause clears that reference. A stop that arrives while no reference is
 * held means no activity resumed after the pause, so the app is reported as gone to the
 * background. The inactive flag makes foreground and background events fire only on transitions,
 * and the last name keeps repeated names from being reported again.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private final LifecycleListener listener;

    /**
     * Weak, so a tracked activity can still be garbage collected; get() may then return null.
     */
    private WeakReference activityRef;
    /**
     * Starts true, so the first resume reports foreground.
     */
    private boolean inactive = true;

    private String activityName;
    private String lastActivityName;
    private Context context;

    public ActivityTracker(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * The given context stands in for the current activity until one is resumed.
     */
    public ActivityTracker(Context context, LifecycleListener listener) {
        this(listener);
        this.context = context;
    }

    private Activity getActivity() {
        WeakReference ref = this.activityRef;

        if (ref != null) {
            return (Activity) ref.get();
        }
        return null;
    }

    /**
     * The activity in front, or else the context given at construction (null if none).
     */
    public final Context getContext() {
        Activity activity = getActivity();
        return activity != null ? activity : context;
    }

    private void notifyForeground() {
        if (this.inactive) {
            listener.onForeground();
        }
        this.inactive = false;
    }

    private void notifyBackground() {
        if (!this.inactive) {
            listener.onBackground();
        }
        this.inactive = true;
    }

    private void notifyActivityChanged () {
        // Only a differing name notifies: resuming A, then B, then B again calls the listener for
        // A and for B once each.
        if (activityName != null && !activityName.equals(lastActivityName)) {
            lastActivityName = activityName;
            listener.onActivityNameChanged(activityName);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity,
                                        Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        activityName = activity.getClass().getName();
        notifyActivityChanged();
        this.activityRef = new WeakReference(activity);
        notifyForeground();
        Log.d("TESTFAIRYSDK", "onActivityResumed " + activityName);
        listener.onActivityResumed(activity);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        // If the next activity resumes before this one stops, the reference is set again and the
        // stop reports nothing.
        this.activityRef = null;
        listener.onActivityPaused(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {

        if (this.activityRef == null) {
            notifyBackground();
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {

    }
}
