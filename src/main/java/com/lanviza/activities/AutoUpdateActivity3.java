package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.lanviza.api.DownloadListener;
import com.lanviza.api.ViewTree;
import com.lanviza.DialogHelper;

import java.io.File;
import java.lang.reflect.Method;

public class AutoUpdateActivity3 extends Activity implements DownloadListener {

    private File apkFile;
    private ProgressDialog progressDialog;
    private boolean installStarted = false;
    private ViewTree downloader;
    private String statusText;
    private int retryCount;
    private boolean upgradeMandatory = false; //By default upgrade is not mandatory
    private String appName = null;
    private String newVersion = null;
    private String upgradeUrl = null;
    private static final int PERMISSION_REQUEST_CODE = 1000;
    private static AutoUpdateCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installStarted = false;

        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        appName = getIntent().getExtras().getString("appName");
        newVersion = getIntent().getExtras().getString("newVersion");
        upgradeUrl = getIntent().getExtras().getString("upgradeUrl");
        upgradeMandatory = getIntent().getExtras().getBoolean("isUpgradeMandatory");
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (installStarted) {
            return;
        }

        // a download already running keeps its dialog when the activity resumes
        if (progressDialog != null) {
            return;
        }

        if (!hasStoragePermission()) {
            showUpdateDialog();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LinearLayout contentView = new LinearLayout(this);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentView.setBackgroundColor(Color.LTGRAY);
        setContentView(contentView);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Downloading " + appName + " " + newVersion);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }

        progressDialog.show();

        File cacheDir = resolveCacheDir(this);
        apkFile = new File(cacheDir, "/lanviza-upgrade-1.apk");
        downloader = new ViewTree(upgradeUrl, apkFile);
        downloader.setListener(this);
        downloader.start();
    }

    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                PackageManager.PERMISSION_DENIED == checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d("TESTFAIRYSDK", "no write_external_storage");
            return false;
        }
        return true;
    }

    private void showUpdateDialog() {
        String messageTitle, message, positiveLabel, negativeLabel;
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                DialogHelper.dismissDialog(dialog);
                try {
                    Method requestPermissionsMethod = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
                    requestPermissionsMethod.invoke(AutoUpdateActivity3.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

                } catch (Throwable e) {
                    Log.w("TESTFAIRYSDK", "requestPermissionsMethod error", e);
                }
            }
        };
        DialogInterface.OnClickListener negativeListener;

        if (upgradeMandatory) {
            messageTitle = "Update required";
            message = "In order to download and save the update, we need to access your device storage";
            positiveLabel = "Continue";
            negativeLabel = "Exit";
            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            };
        } else {
            messageTitle = "New version is ready";
            message = "In order to download and save the update, we need to access your device storage";
            positiveLabel = "Get the new version";
            negativeLabel = "don't update";
            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithCallback();
                }
            };
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(this)
            .setTitle(messageTitle)
            .setMessage(message)
            .setCancelable(false)
            .setIcon(android.R.drawable.ic_popup_sync)
            .setPositiveButton(positiveLabel, positiveListener)
            .setNegativeButton(negativeLabel, negativeListener);

        if (!isFinishing()) {
            dialogBuilder.show();
        }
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
            // ignore
        }

        try {
            if (downloader != null) {
                downloader.cancel();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onDownloadStarted() {

    }

    @Override
    public void onDownloadFailed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showUpdateDialog();
            }
        });
    }

    @Override
    public void onDownloadCompleted() {
        Log.d("TESTFAIRYSDK", "onDownloadCompleted: ");
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    progressDialog.setMessage("Running installer");
                    progressDialog.setIndeterminate(true);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // probably internal error
                }
            }

        });

        Intent installationIntent = new Intent(Intent.ACTION_VIEW);
        installationIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        installationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        installationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivityForResult(installationIntent, 1);
    }

    @Override
    public void onDownloadProgress(final int value, final int max) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(max >> 10); // kB
                    progressDialog.setProgress(value >> 10); // kB
                } catch (Exception e) {
                    // probably internal error
                }
            }

        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            installStarted = true;
        }
        if (upgradeMandatory) {
            DialogHelper.createBuilder(this)
                .setTitle("Update required")
                .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivityForResult(intent, 1);
                    }

                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                        System.exit(0);
                    }

                })
                .setIcon(android.R.drawable.ic_popup_sync)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                // do nothing
                                return true;

                            default:
                                return false;
                        }
                    }
                })
                .setOnCancelListener(null)
                .show();
        } else {
            finishWithCallback();
        }
    }

    private static File resolveCacheDir(Context context) {
        File cacheDir = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            File extCacheDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache/");
            if (extCacheDir.exists() || extCacheDir.mkdirs()) {
                cacheDir = extCacheDir;
            }
        } else {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    private void finishWithCallback(){
        if(callback == null){
            Log.e("TESTFAIRYSDK", "AutoUpdateCallback mast be set before starting AutoUpdateActivity3");
            return;
        }

        callback.onUpdateDone();
        finish();
    }

    public static void setCallback(AutoUpdateCallback callback) {
        AutoUpdateActivity3.callback = callback;
    }

    public interface AutoUpdateCallback{
        void onUpdateDone();
    }
}
