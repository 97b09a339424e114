/*
 * Relays Android activity lifecycle callbacks to static Bootstrap hooks, passing the activity for
 * creation, resume, pause and stop; the start, save-instance-state and destroy callbacks are
 * empty, so those transitions reach nothing.
 */
package com.lanviza.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {


	/**
	 * The saved-state bundle is dropped; Bootstrap receives only the activity.
	 */
	public final void onActivityCreated(Activity activity, Bundle bundle) {
		Bootstrap.onActivityCreated(activity);
	}

	public final void onActivityStarted(Activity activity) {

	}

	public final void onActivityResumed(Activity activity) {
		Bootstrap.onActivityResumed(activity);
	}

	public final void onActivityPaused(Activity activity) {
		Bootstrap.onActivityPaused(activity);
	}

	public final void onActivityStopped(Activity activity) {
		Bootstrap.onActivityStop(activity);
	}

	public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	public final void onActivityDestroyed(Activity activity) {

	}
}
