/*
 * Reads facts about the running app and the device from the Android package manager. Most methods
 * swallow their failures and return a fallback: null, 0, an empty list, or a partly filled list.
 * getAppIcon and isActivityResolvable are the exceptions: getAppIcon lets any error other than
 * NameNotFoundException propagate, and isActivityResolvable catches nothing.
 */
package com.lanviza.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PackageUtils {


	/**
	 * Returns null if the lookup fails or no installer is recorded for the package.
	 */
	public static String getInstallerPackage(Context ctx) {
		String installer = null;

		try {
			PackageManager pm = ctx.getPackageManager();
			installer = pm.getInstallerPackageName(ctx.getPackageName());
		}
		catch(Throwable thr) {
			// do nothing
		}

		return installer;
	}

	/**
	 * Returns 0 when the version cannot be read.
	 */
	public static int getVersionCode(Context ctx) {
		int versionCode = 0;

		try {
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionCode;
		}
		catch(Throwable thr) {
			// do nothing
		}

		return versionCode;
	}

	/**
	 * Returns null when the version name cannot be read.
	 */
	public static String getVersionName(Context ctx) {
		String versionName = null;

		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).versionName;
		}
		catch(Throwable thr) {
			// do nothing
		}

		return versionName;
	}

	public static List getRequestedPermissions(Context ctx) {
		// Starts empty, so a failed lookup, or an app that requests no permission, returns an
		// empty list.
		String[] permissions = new String[] {};
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null)
				permissions = info.requestedPermissions;
		}
		catch(Throwable thr) {
			// do nothing
		}

		// Arrays.asList yields a fixed-size list backed by the array, so callers cannot add to or
		// remove from it.
		return Arrays.asList(permissions);
	}

	public static String getPackageName2(Context ctx) {
		return ctx.getApplicationContext().getPackageName();
	}

	/**
	 * Returns null on any exception, including an empty task list, where get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public static String getTopAppLabel(ActivityManager acm, PackageManager pm) {
		try {
			ActivityManager.RunningTaskInfo info = acm.getRunningTasks(1).get(0);
			String packageName = info.topActivity.getPackageName();
			PackageInfo pakageInfo = pm.getPackageInfo(packageName, 0);
			String appName = pakageInfo.applicationInfo.loadLabel(pm).toString();
			return appName;
		}
		catch(Exception err) {
			return null;
		}
	}

	/**
	 * Returns the app's icon loaded at 320 DPI.
	 */
	public static Drawable getAppIcon(Context ctx) {
		PackageManager pm = ctx.getPackageManager();

		Drawable result = null;

		try {
			ApplicationInfo app = pm.getApplicationInfo(ctx.getApplicationContext().getPackageName(), 0);
			Resources resources = pm.getResourcesForApplication(app);

			// The copy is made before the configuration is updated, so the original settings are
			// still available for the second updateConfiguration call.
			Configuration config = resources.getConfiguration();
			Configuration origConfig = new Configuration(config);
			DisplayMetrics metrix = resources.getDisplayMetrics();
			DisplayMetrics origMetrix = resources.getDisplayMetrics();

			// Setting the display density before getDrawable makes the resources resolve the icon
			// for the xhdpi density bucket.
			metrix.densityDpi = DisplayMetrics.DENSITY_XHIGH;
			resources.updateConfiguration(config, metrix);
			result = resources.getDrawable(app.icon);

			resources.updateConfiguration(origConfig, origMetrix);
		}
		catch (PackageManager.NameNotFoundException ignored) {
		}

		return result;
	}

	/**
	 * Activities are listed in the order the PackageInfo reports them; a failure partway keeps
	 * names already added.
	 */
	public static List getActivityNames(Context ctx) {

		List activities = new ArrayList();

		try {
			String packageName = ctx.getApplicationContext().getPackageName();
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pkg = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			// This array can be null when the package declares no activities; the loop then throws
			// and the catch returns the empty list.
			ActivityInfo[] activityInfoList = pkg.activities;
			for (ActivityInfo activityInfo : activityInfoList) {
				activities.add(activityInfo.name);
			}
		}
		catch(Exception err) {
			// do nothing
		}

		return activities;
	}

    /**
     * Builds an explicit intent for the class and returns true when the package manager resolves
     * at least one activity for it.
     */
    public static boolean isActivityResolvable(Context context, Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolvedIntentActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolvedIntentActivities.size() > 0;
    }

}
