/*
 * Saves a TextView's color list when built and reapplies it in restore(); ViewTreeRenderer creates
 * one before making a password or input field's text transparent, so restoring brings the text
 * back. The remaining static helpers query the PackageManager and ActivityManager for facts about
 * the running app, and most of them catch failures and return a fallback instead of throwing.
 */
package com.lanviza.screenshot;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextColorRestorer implements Restorable {
    private TextView textView;
    private ColorStateList originalColors;

    /**
     * Creates a class that restores text color for a hidden TextView
     *
     * @param view TextView currently hidden
     */
    public TextColorRestorer(TextView view) {
        textView = view;
        // A ColorStateList is kept rather than a single color, so per-state colors such as pressed
        // or disabled come back too.
        originalColors = view.getTextColors();
    }

    @Override
    public void restore() {
        textView.setTextColor(originalColors);
    }

    public TextColorRestorer() {
    }

    public static String getInstallerPackage(Context context) {
        String packageName = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            packageName = packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Throwable ignored) {
        }

        // Null when the lookup fails or no installer is recorded.
        return packageName;
    }

    public static int getVersionCode(Context context) {
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (Throwable ignored) {
        }

        // 0 signals that the lookup failed.
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = null;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;

        } catch (Throwable ignored) {
        }

        return versionName;
    }

    public static List getRequestedPermissions(Context context) {
        String[] permissions = new String[]{};

        try {
            // The GET_PERMISSIONS flag is needed for requestedPermissions to be filled in.
            permissions = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (Throwable ignored) {
        }

        // an app that requests no permissions reports null
        if (permissions == null) {
            permissions = new String[]{};
        }

        // The list is fixed-size and backed by the array, so callers cannot add to it; after a
        // failure it is empty.
        return Arrays.asList(permissions);
    }

    public static String getPackageName2(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static String getForegroundAppLabel(ActivityManager am, PackageManager pm) {
        try {
            // Asks for one task only, the most recent; an empty result throws inside the try and
            // yields null, as does an unknown package.
            RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

            PackageInfo foregroundAppPackageInfo = pm.getPackageInfo(foregroundTaskPackageName, 0);
            String foregroundTaskAppName = foregroundAppPackageInfo.applicationInfo.loadLabel(pm).toString();

            return foregroundTaskAppName;
        } catch (Exception e) {
            return null;
        }

    }

    public static Drawable getAppIcon(Context context) {
        Drawable appIconDrawable = null;
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);

            Resources resources = packageManager.getResourcesForApplication(appInfo);
            Configuration initialConfiguration = resources.getConfiguration();

            // A copy of the configuration is taken before the metrics change so it can be applied
            // again afterwards.
            Configuration configuration = new Configuration(initialConfiguration);
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();

            DisplayMetrics initialMetrics = resources.getDisplayMetrics();

            // Density is set to 320 only while the icon drawable is loaded; the saved
            // configuration is applied again right after.
            displayMetrics.densityDpi = 320;
            resources.updateConfiguration(initialConfiguration, displayMetrics);

            appIconDrawable = resources.getDrawable(appInfo.icon);

            resources.updateConfiguration(configuration, initialMetrics);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Null if the package name cannot be found.
        return appIconDrawable;
    }

    public static List getActivityNames(Context context) {
        List names = new ArrayList();

        try {
            String pkgName = context.getApplicationContext().getPackageName();
            PackageManager packageManager = context.getPackageManager();
            // GET_ACTIVITIES fills the activities array; if it is null, the exception is swallowed
            // and an empty list is returned.
            for (ActivityInfo info : packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities) {
                names.add(info.name);
            }
        } catch (Exception ignored) {
        }

        return names;
    }

    public static boolean hasActivity(Context context, Class activity) {
        // The intent names the class explicitly, so only that activity can match.
        Intent emailIntent = new Intent(context, activity);

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category.
        List lst = packageManager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (lst.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

}
