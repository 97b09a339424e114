package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.LinearLayout;

import com.lanviza.DialogHelper;
import com.lanviza.api.DownloadListener;
import com.lanviza.api.ViewTree;

import java.io.File;

/**
 * Downloads a mandatory app update and asks the user to install it.
 */
public class AutoUpdateActivity4 extends Activity implements DownloadListener {

    static final int PERMISSION_REQUEST_CODE = 1000;

    ProgressDialog progressDialog;

    private ViewTree downloader;

    private int pendingCount;
    private String pendingNote;
    File apkFile;

    private boolean returnedFromInstall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        returnedFromInstall = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // do not start again after returning from the installer
        if (returnedFromInstall) return;

        // nor while a download is still running
        if (progressDialog != null) return;

        boolean hasPermission = hasStoragePermission();

        if (!hasPermission) {
            showPermissionDialog();
            return;
        }

        if (getIntent() == null || getIntent().getExtras() == null)
            return;

        Intent i = getIntent();
        Bundle extras = i.getExtras();

        String appName = extras.getString("appName");
        String newVersionName = extras.getString("newVersion");
        String upgradeURL = extras.getString("upgradeUrl");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LinearLayout lv = new LinearLayout(this);
        lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        lv.setBackgroundColor(Color.LTGRAY);
        setContentView(lv);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);

        progressDialog.setTitle("Please Wait");
        final String message = new StringBuilder("Downloading ")
                .append(appName)
                .append(" ")
                .append(newVersionName)
                .toString();
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        progressDialog.show();

        File cacheDir = resolveCacheDir(this);

        apkFile = new File(cacheDir, "/lanviza-upgrade-1.apk");
        downloader = new ViewTree(upgradeURL, apkFile);
        downloader.setListener(this);
        downloader.start();
    }

    private boolean hasStoragePermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                PackageManager.PERMISSION_DENIED == checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            hasPermission = false;
            Log.d("TESTFAIRYSDK", "no write_external_storage");
        }
        return hasPermission;
    }

    final void showPermissionDialog() {
        final String title = "Update required";
        final String message = "In order to download and save the update, we need to access your device storage";

        AlertDialog.Builder builder = DialogHelper.createAlertBuilder(this);

        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton("Continue", new PermissionRequestListener(this))
                .setNegativeButton("Exit", new ExitOnClickListener(this));

        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
        try {
            if (null != downloader) {
                downloader.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onDownloadStarted() {
        // nothing to do
    }

    @Override
    public final void onDownloadFailed() {

        if (progressDialog != null && progressDialog.isShowing()) {
            Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
            progressDialog.dismiss();
            progressDialog = null;
        }

        runOnUiThread(new ShowUpdateDialogTask(this));
    }

    @Override
    public final void onDownloadCompleted() {
        runOnUiThread(new DismissDialogTask(this));

        Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

        promptInstall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivityForResult(promptInstall, 1);
    }

    @Override
    public final void onProgress(int current, int total) {
        runOnUiThread(new ProgressUpdateTask(this, total, current));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            returnedFromInstall = true;
        }

        final String title = "Update required";
        final String message = "Update is mandatory. In order to continue using the app, please install the new version.";

        AlertDialog.Builder builder = DialogHelper.createAlertBuilder(this);

        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Install", new InstallClickListener(this))
                .setNegativeButton("Exit", new ExitOnClickListener(this))
                .setIcon(android.R.drawable.ic_popup_sync)
                .setOnKeyListener(new BackKeyBlocker(this))
                .setOnCancelListener(null)
                .show();
    }

    private static File resolveCacheDir(Context context) {
        File cache;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            cache = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache/");
            if (!cache.exists()) {
                if (!cache.mkdirs()) {
                    cache = null;
                }
            }
        } else {
            cache = context.getExternalCacheDir();
        }

        if (cache == null) {
            cache = context.getCacheDir();
        }

        return cache;
    }
}
