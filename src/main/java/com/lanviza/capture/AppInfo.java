package com.lanviza.capture;

import android.app.ActivityManager;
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

import com.lanviza.screenshot.Restorable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppInfo implements Restorable {
    /** The text view whose color we will restore to its original colors on refresh(). */
    private TextView textView;
    /** Initially stashed color from the text view. */
    private ColorStateList textColors;

    /**
     * Wrap the given text view, remembering its current colors.
     * @param textView
     */
    public AppInfo(final TextView textView) {
        this.textView = textView;
        // Colors are captured once here, so refresh() restores the state at construction time, not
        // any later change.
        this.textColors = textView.getTextColors();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void restore() {
        // Restore the original colors.
        textView.setTextColor(textColors);
    }

    public AppInfo() {}

    /**
     * Returns null both when the lookup throws and when the platform reports no installer for this
     * package.
     */
    public static String getInstallerPackage(Context context) {
        String installerPackage = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            installerPackage = packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Throwable t) {
            // absorb
        }
        return installerPackage;
    }

    /**
     * Returns 0 if the package lookup fails for any reason, so a failure cannot be told apart from
     * a real version code of 0.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            // absorb
        }
        return versionCode;
    }

    /**
     * Returns null when the lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (Throwable t) {
            // absorb
        }
        return versionName;
    }

    public static List getRequestedPermissions(Context context) {
        String[] requestedPermissions = new String[0];
        try {
            requestedPermissions = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (Throwable t) {
            // absorb
        }
        // an app that requests no permission has no array at all
        return requestedPermissions != null ? Arrays.asList(requestedPermissions) : new ArrayList();
    }

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * getRunningTasks(1) yields at most one task. An empty list makes get(0) throw, which, like
     * any other failure here, returns null.
     */
    public static String getTopAppLabel(ActivityManager activityManager, PackageManager packageManager) {
        try {
            ActivityManager.RunningTaskInfo recentTask = activityManager.getRunningTasks(1).get(0);

            PackageInfo packageInfo = packageManager.getPackageInfo(recentTask.topActivity.getPackageName(), 0);

            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getAppIcon(Context context) {
        Drawable appIcon = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
            Resources appR = packageManager.getResourcesForApplication(appInfo);

            Configuration conf = appR.getConfiguration();
            Configuration originalConf = new Configuration(conf);
            DisplayMetrics dm = appR.getDisplayMetrics();
            // Copy, since getDisplayMetrics() hands back the live instance that is modified below.
            DisplayMetrics originalDm = new DisplayMetrics();
            originalDm.setTo(appR.getDisplayMetrics());

            // Loading under extra-high density makes getDrawable pick the larger icon variant. The
            // saved configuration and metrics are reapplied right after, so these Resources return
            // to their original density.
            dm.densityDpi = DisplayMetrics.DENSITY_XHIGH;
            appR.updateConfiguration(conf, dm);

            appIcon = appR.getDrawable(appInfo.icon);

            appR.updateConfiguration(originalConf, originalDm);

        } catch (PackageManager.NameNotFoundException e) {
            // absorb
        }
        return appIcon;
    }

    /**
     * Any failure, including a package that declares no activities (a null array), ends the loop
     * and returns the names gathered so far, possibly an empty list.
     */
    public static List getActivityNames(Context context) {
        List activityNames = new ArrayList();
        try {
            String packageName = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = info.activities;
            for (ActivityInfo activity : activities) {
                activityNames.add(activity.name);
            }
        } catch (Exception e) {
            // absorb
        }

        return activityNames;
    }

    /**
     * True when at least one activity matches an explicit intent for klass, queried with
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean hasActivity(Context context, Class klass) {
        Intent i = new Intent(context, klass);
        List listInfo = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (listInfo.size() > 0) {
            return true;
        }
        return false;
    }
}
