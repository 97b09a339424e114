package com.lanviza.collector;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.PackageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Foreground task: queues the top activity of the most recent task (needs GET_TASKS) whenever it
 * changes, with the app's label, and its icon as base64 PNG when the package changes.
 */
public final class ActivityTaskCollector extends Monitor {

	private static final int EVENT_TYPE = 8;

	private static final String TASK_NAME_KEY = "taskName";
	private static final String PACKAGE_NAME_KEY = "packageName";
	private static final String CLASS_NAME_KEY = "className";
	private static final String ICON_KEY = "icon";

	private ActivityManager activityManager;
	private PackageManager packageManager;

	private ComponentName lastTopActivity = null;

	public ActivityTaskCollector(EventManager eventManager, ActivityManager activityManager, PackageManager packageManager) {
		super(eventManager);
		this.activityManager = activityManager;
		this.packageManager = packageManager;
	}

	@Override
	public final void report() {
		try {
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
				return;
			}

			ComponentName top = tasks.get(0).topActivity;
			if (top.equals(lastTopActivity)) {
				return;
			}

			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put(PACKAGE_NAME_KEY, top.getPackageName());
			map.put(CLASS_NAME_KEY, top.getClassName());
			map.put(TASK_NAME_KEY, PackageUtils.getTopAppLabel(activityManager, packageManager));
			if (lastTopActivity == null || !top.getPackageName().equals(lastTopActivity.getPackageName())) {
				try {
					byte[] png = BitmapUtils.toPngBytes(BitmapUtils.drawableToBitmap(packageManager.getApplicationIcon(top.getPackageName())));
					map.put(ICON_KEY, Base64.encodeToString(png, Base64.NO_WRAP));
				} catch (Exception e) {
					// no icon for this package
				}
			}
			lastTopActivity = top;

			getEventManager().addEvent(new Event(EVENT_TYPE, map));
		} catch (Exception e) {
		}
	}
}
