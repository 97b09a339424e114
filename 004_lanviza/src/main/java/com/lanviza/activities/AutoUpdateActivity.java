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
import android.widget.LinearLayout;

import java.io.File;

import com.lanviza.api.DownloadListener;
import com.lanviza.api.ViewTree;
import com.lanviza.screenshot.CaptureCallback;

/**
 * Activity that downloads a mandatory application update and asks the user to install it.
 * Shows a "Please Wait - Downloading MyApp 1.2" progress dialog with the download progress.
 */
public class AutoUpdateActivity extends Activity implements DownloadListener {
    ProgressDialog progressDialog;

    private ViewTree downloader;

    File apkFile;

    private int pendingRequestCode;
    private String updateUrl;
    private static final int PERMISSION_REQUEST_CODE = 1000;
    /**
     * Set once the installer started with request code 1 returns. While true, onResume neither
     * checks permission nor starts another download.
     */
    private boolean installReturned = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installReturned = false;
    }

    @SuppressWarnings("deprecation")
    @Override 
    protected void onResume() { 
        super.onResume();
        
        // Returning from the installer resumes this activity. Without this guard a second download
        // would start behind the install prompt.
        if (installReturned) {
            return;
        }

        // Without storage access, only the request dialog is shown. The download starts on a later
        // onResume once access is granted.
        boolean hasPermission = hasStoragePermission();

        if (!hasPermission) {        	
        	showPermissionDialog();
        	return;
        }

        // With no extras there is no URL to fetch, so the activity stays blank.
        if (getIntent() == null || getIntent().getExtras() == null) return;

        String appName = getIntent().getExtras().getString("appName");
        String newVersion = getIntent().getExtras().getString("newVersion");
        String upgradeUrl = getIntent().getExtras().getString("upgradeUrl");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LinearLayout ll;
		ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ll.setBackgroundColor(Color.LTGRAY);
		setContentView(ll);
        
		progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // Max stays 0 and the bar stays indeterminate until the first progress callback supplies
        // the total size.
        progressDialog.setMax(0);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Downloading " + appName + " " + newVersion);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // DownloadProgressRunnable sets progress and max in kilobytes, so the label reads like
            // "512 KB/2048 KB".
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        progressDialog.show();
		

		File dir;
		String packageName = getPackageName();
        // Before Froyo there is no getExternalCacheDir, so the same path is built by hand. If it
        // cannot be created, dir becomes null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { 
        	dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/cache/");
			if (!dir.exists()) {
        		if (!dir.mkdirs()) {
            		dir = null;
            	}
        	}
        } else {
        	dir = getExternalCacheDir();
        }
        
        // getExternalCacheDir can return null when external storage is unavailable. Falling back
        // to the internal cache keeps apkFile non-null.
        if (dir == null) {
        	dir = getCacheDir();
        }
        
		// The name is fixed, so each update overwrites the previous download in the same
		// directory.
		apkFile = new File(dir, "/lanviza-upgrade-" + 1 + ".apk");
        
        // The download runs with this activity as listener. Its callbacks drive the progress
        // dialog and the install prompt.
        downloader = new ViewTree(upgradeUrl, apkFile);
        downloader.setListener(this);
        downloader.startCapture();
    }

    /**
     * Runtime checks apply only above LOLLIPOP_MR1. Below that this always returns true.
     */
    private boolean hasStoragePermission() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int perm = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PackageManager.PERMISSION_DENIED == perm) {
                hasPermission = false;
                Log.d("TESTFAIRYSDK", "no write_external_storage");
            }
        }

        return hasPermission;
    }

    /**
     * Not cancelable, so the user must either allow the permission request or exit.
     */
    final void showPermissionDialog() {
        final Activity self = this;

        DialogInterface.OnClickListener permissionRequestListener = new PermissionRequestListener(this);

        DialogInterface.OnClickListener pListener = new PermissionExitListener(this);

        AlertDialog.Builder builder = CaptureCallback.createAlertDialogBuilder(self)
            .setTitle("Update required")
            .setMessage("In order to download and save the update, we need to access your device storage")
            .setCancelable(false)
            .setIcon(17301599)
            .setPositiveButton("Continue", permissionRequestListener)
            .setNegativeButton("Exit", pListener);

        AlertDialog dialog = builder.show();
    }

    /**
     * Each step has its own try so a failure while dismissing the dialog still lets
     * downloader.enable() run.
     */
    protected void onDestroy()  {
        super.onDestroy();

        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            // ignore
        }

        try {
            if (downloader != null) downloader.enable();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public final void onDownloadStart() {

    }

    /**
     * The dialog is dismissed and cleared before the failure runnable is posted to the UI thread.
     */
    @Override
    public final void onDownloadFailed() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
            progressDialog.dismiss();
            progressDialog = null;
        }

        DownloadFailedRunnable dismissRunnable = new DownloadFailedRunnable(this);
        runOnUiThread(dismissRunnable);
    }

    /**
     * Opens the package installer for the downloaded file. Request code 1 is what onActivityResult
     * checks to set installReturned.
     */
    @Override
    public final void onDownloadComplete() {
        DownloadCompleteRunnable dismissRunnable = new DownloadCompleteRunnable(this);
        runOnUiThread(dismissRunnable);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 1);
    }

    /**
     * Values are handed to the UI thread. Note that the runnable takes max before current.
     */
    @Override
    public final void onDownloadProgress(int current, int max) {
        DownloadProgressRunnable progressRunnable = new DownloadProgressRunnable(this, max, current);
        runOnUiThread(progressRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The mandatory-update prompt follows every returned result, whether or not the install
        // went through.
        if (requestCode == 1) {
            installReturned = true;
        }
    
        CaptureCallback.createAlertDialogBuilder(this)
            .setTitle("Update required")
            .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
            .setPositiveButton("Install", new InstallListener(this))
            .setNegativeButton("Exit", new InstallExitListener(this))
            .setIcon(17301599)
            .setOnKeyListener(new InstallKeyListener(this))
            .setOnCancelListener(null)
            .show();
    }

    /**
     * Makes the same choice as onResume: the hand-built path before Froyo, otherwise
     * getExternalCacheDir, and the internal cache when either yields null.
     */
    private static File getCacheDirectory(Context context) {
        File dir;
        String packageName = context.getPackageName();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + packageName + "/cache/");
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    dir = null;
                }
            }
        } else {
            dir = context.getExternalCacheDir();
        }

        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
