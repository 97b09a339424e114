package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class ActivityTracker2 implements Application.ActivityLifecycleCallbacks {
  private WeakReference activityRef;
  private String currentActivityName;

  private String lastReportedActivity;

  private final ActivityListener listener;
  private boolean isStopped = true;

  public ActivityTracker2(ActivityListener listener) {
    this.listener = listener;
  }

  private Activity getCurrentActivity() {
    if (activityRef != null) {
      return (Activity) activityRef.get();
    }
    return null;
  }

  private void notifyForeground() {
    if (isStopped) {
      listener.onForeground();
    }
    isStopped = false;
  }

  private void notifyBackground() {
    if (!isStopped) {
      listener.onBackground();
    }
    isStopped = true;
  }

  private void reportActivityChange() {
    if ((currentActivityName != null) &&
        (!currentActivityName.equals(lastReportedActivity))) {
      lastReportedActivity = currentActivityName;
      listener.onActivityChanged(currentActivityName);
    }

  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivityName = activity.getClass().getName();
    reportActivityChange();
    activityRef = new WeakReference(activity);
    notifyForeground();
    Log.d("TESTFAIRYSDK", "onActivityResumed " + currentActivityName);
    listener.onActivityResumed(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    activityRef = null;
    listener.onActivityPaused(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (activityRef == null) {
      notifyBackground();
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  public interface ActivityListener {
    void onForeground();

    void onBackground();

    void onActivityResumed(Activity activity);
    void onActivityPaused(Activity activity);
    void onActivityChanged(String activityName);
  }
}
