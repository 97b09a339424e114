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
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanviza.DialogHelper;
import com.lanviza.api.DownloadListener;
import com.lanviza.api.ViewTree;

import java.io.File;
import java.lang.reflect.Method;

public class AutoUpdateActivity2 extends Activity implements DownloadListener {
    private ProgressDialog progressDialog;
    private File apkFile;
    private ViewTree updater;
    private int retryCount;
    private String pendingUrl;
    private boolean installStarted = false;
    private static final int PERMISSION_REQUEST_CODE = 1000;  // request id for our permission

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installStarted = false;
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
            showPermissionDialog();
            return;
        }

        final Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        final
        String appName = intent.getExtras().getString("appName");
        final
        String newVersion = intent.getExtras().getString("newVersion");
        final
        String url = intent.getExtras().getString("upgradeUrl");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final
        LinearLayout content = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content.setLayoutParams(params);
        content.setBackgroundColor(Color.LTGRAY);

        setContentView(content);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Downloading " + appName + " " + newVersion + "");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }

        progressDialog.show();

        apkFile = new File(getCacheDirectory(this), "/lanviza-upgrade-1.apk");

        updater = new ViewTree(url, apkFile);
        updater.setListener(this);
        updater.start();
    }

    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                PackageManager.PERMISSION_DENIED == this.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("TESTFAIRYSDK", "no write_external_storage");
                return false;
        } else {
            return true;
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        builder.setTitle("Update required")
                .setMessage("In order to download and save the update, we need to access your device storage")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissDialog(dialog);

                        try {
                            Method requestPermissionsMethod = Activity.class.getDeclaredMethod("requestPermissions",
                                    new Class[] {String[].class, int.class});
                            requestPermissionsMethod.invoke(AutoUpdateActivity2.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_CODE);
                        } catch (Throwable t) {
                            Log.w("TESTFAIRYSDK", "requestPermissionsMethod error", t);
                        }
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) { }
        try {
            if (updater != null) {
                updater.cancel();
            }
        } catch (Exception e) {}
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onDownloadError() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
            progressDialog.dismiss();
            progressDialog = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPermissionDialog();
            }
        });
    }

    @Override
    public void onInstallReady() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setMessage("Running installer");
                    progressDialog.setIndeterminate(true);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.e("TESTFAIRYSDK", "Exception", e);
                }
            }
        });

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 1);

    }

    @Override
    public void onDownloadProgress(final int progress, final int total) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax(total >> 10);
                    progressDialog.setProgress(progress >> 10);
                } catch (Exception e) {
                    Log.e("TESTFAIRYSDK", "Exception", e);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 1) {
            installStarted = true;
        }
        
        AlertDialog.Builder builder = DialogHelper.createBuilder(this);
        builder.setTitle("Update required")
                .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                .setPositiveButton("Install",new DialogInterface.OnClickListener() {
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
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        System.exit(0);
                    }
                })
                .setIcon(android.R.drawable.ic_popup_sync)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).setOnCancelListener(null)
                .show();
    }

    private static File getCacheDirectory(Context context) {
        File appCacheDir = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Check external storage cache
            String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
            File file = new File(externalStoragePath + "/Android/data/" + context.getPackageName() + "/cache/");
            if (file.exists() || file.mkdirs()) {
                appCacheDir = file;
            }

        } else {
            appCacheDir = context.getExternalCacheDir();
        }

        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }

        return appCacheDir;
    }
}
