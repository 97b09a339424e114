/*
 * Downloads an update APK and hands it to the system package installer, reporting the outcome
 * through a static callback. onCreate only reads the app name, version, download URL and mandatory
 * flag from the intent extras; onResume does the work, first making sure storage permission is
 * held, then showing a progress dialog and starting the downloader with this activity as its
 * listener. The DownloadListener methods update the dialog, go back to the permission path on
 * failure, or launch the installer on completion. onActivityResult then either insists on
 * installation when the upgrade is mandatory or finishes. setCallback must be called before
 * launch, because finishWithResult reports nothing without it.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanviza.api.DownloadListener;
import com.lanviza.api.ViewTree;
import com.lanviza.DialogHelper;
import com.lanviza.q.StorageChecker;

import java.io.File;
import java.lang.reflect.Method;

public class AutoUpdateActivity extends Activity implements DownloadListener {
	private static final int PERMISSION_REQUEST_CODE = 1000;

	// interface for callbacks
	public interface AutoUpdateCallback {
		/**
		 * Reached through finishWithResult(false): back pressed during the download, or the
		 * installer returned for an optional update.
		 */
		public void onUpdateDismissed();

		/**
		 * Reached through finishWithResult(true), only from the "don't update" button of the
		 * storage dialog.
		 */
		public void onUpdateDeclined();
	}

	private final String MIME_TYPE_APK = "application/vnd.android.package-archive";
	private final int INSTALL_REQUEST_CODE = 1;

	private ProgressDialog progressDialog;
	/**
	 * Set once the installer has returned a result, so later onResume calls do not download again.
	 */
	private boolean installStarted = false;
	private ViewTree downloader;
	private boolean upgradeMandatory = false;

	private String appName = null;
	private String newVersion = null;
	private String upgradeUrl = null;
	/**
	 * Static, so it is shared by every instance and outlives any single activity; it must be
	 * assigned with setCallback before the activity is launched.
	 */
	private static AutoUpdateCallback callback;


	/**
	 * Target of the download, also reused by the mandatory-upgrade dialog to relaunch the
	 * installer on the same file.
	 */
	private File apkFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		installStarted = false;

        /* the data we need for the activity */
		if ((getIntent() == null) || (getIntent().getExtras() == null)) {
			finish();
			return;
		}
		Bundle bundle = getIntent().getExtras();
		appName = bundle.getString("appName");
		newVersion = bundle.getString("newVersion");
		upgradeUrl = bundle.getString("upgradeUrl");
		// getBoolean yields false when the key is absent, so an update counts as optional unless
		// the caller says otherwise.
		upgradeMandatory = bundle.getBoolean("isUpgradeMandatory");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// activity may be on-resumed due to rotation, keyboard, etc, it will not be recreated
		if (progressDialog != null) {
			// A non-null dialog means an earlier resume already started a download;
			// onDownloadFailed sets it back to null so a later resume can start over.
			Log.d("TESTFAIRYSDK", "Second call to onResume");
			return;
		}

		if (installStarted) {
			// the installer has already been launched
			return;
		}

		// storage permission is needed before downloading
		if (!StorageChecker.hasStoragePermission(this)) {
			// No progress dialog is created on this path, so progressDialog stays null and the
			// next resume after the permission prompt repeats this check.
			showUpdateDialog();
			return;
		}

		// Portrait is locked only once the download is about to begin.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout view = new LinearLayout(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setBackgroundColor(Color.LTGRAY);
		setContentView(view);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// Max 0 together with indeterminate mode shows a busy bar until the first progress report
		// supplies real sizes.
		progressDialog.setMax(0);
		progressDialog.setTitle("Please Wait");
		progressDialog.setMessage("Downloading " + appName + " " + newVersion);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		// The dialog cannot be cancelled by touch, so this key listener is the only way to leave
		// it.
		progressDialog.setOnKeyListener(backKeyListener);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Both counts are kilobytes because onDownloadProgress divides bytes by 1024, giving
			// text such as "1024 KB/5120 KB".
			progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
		}

		progressDialog.show();

		apkFile = new File(getUpdateDirectory(this), "/lanviza-upgrade-1.apk");
		downloader = new ViewTree(upgradeUrl, apkFile);
		downloader.setListener(this);
		// The downloader gets this activity as its listener; onDestroy calls cancel on it when the
		// activity goes away.
		downloader.start();

	}

	private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN is handled, so one press, which also produces an ACTION_UP,
			// finishes just once; finishing leads to onDestroy, which cancels the downloader.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				Log.v("TESTFAIRYSDK", "User pressed on back button");
				DialogHelper.dismiss(dialog);
				finishWithResult(false);
				return true;
			}

			return false;
		}
	};

	private void requestStoragePermission() {
		Method requestPermissionsMethod;
		try {
			// Looked up by reflection so the code also runs where Activity has no
			// requestPermissions method; there the lookup throws, the failure is only logged and
			// no download starts.
			requestPermissionsMethod = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
			// The system prompt pauses this activity, so the answer is picked up by the storage
			// check in the next onResume rather than by a result callback.
			requestPermissionsMethod.invoke(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		} catch (Throwable e) {
			Log.w("TESTFAIRYSDK", "requestPermissionsMethod error", e);
		}
	}

	/**
	 * Lets the first missing-permission check ask directly; every later check shows the
	 * explanatory dialog first.
	 */
	private boolean canRequestPermission = true;

	private void showUpdateDialog() {
		// Trace: the first resume without permission requests it straight away; if the user denies
		// it, the following resume comes below and shows the dialog, whose positive button asks
		// again.
		if (canRequestPermission) {
			canRequestPermission = false;
			requestStoragePermission();
			return;
		}

		String title = "New version is available";
		String message = "In order to download and save the update, we need to access your device storage";
		String installLabel = "Get the new version";
		String declineText = "don't update";
		DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.dismiss(dialog);
				requestStoragePermission();
			}
		};

		DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is not cancelable, so one of its two buttons must be chosen; this one
				// reports onUpdateDeclined and finishes.
				finishWithResult(true);
			}
		};

		AlertDialog.Builder builder = DialogHelper.createBuilder(this).setTitle(title)
				.setMessage(message).setCancelable(false)
				.setIcon(android.R.drawable.ic_popup_sync)
				.setPositiveButton(installLabel, installListener)
				.setNegativeButton(declineText, declineListener);

		// A finishing activity cannot show a dialog, so it is skipped then.
		if (!isFinishing()) {
			builder.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each step has its own try, so a failure dismissing the dialog does not keep the
		// downloader from being cancelled.
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				Log.v("TESTFAIRYSDK", "Dismissing previous dialog, because visible");
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}

		try {
			if (downloader != null) {
				downloader.cancel();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDownloadStarted() {
	}

	@Override
	public void onDownloadFailed() {
		// Close progress dialog
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Ask for storage permission again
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
				// Exceptions are swallowed so a dialog that is already gone cannot stop the
				// installer launch below.
				try {
					progressDialog.setMessage("Running installer");
					progressDialog.setIndeterminate(true);
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		});

		// The APK is opened with ACTION_VIEW and the package-archive MIME type, and started for a
		// result so onActivityResult runs when the installer returns.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), MIME_TYPE_APK);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivityForResult(intent, INSTALL_REQUEST_CODE);
	}

	@Override
	public void onDownloadProgress(final long downloadedSize, final long totalSize) {
		// progress is shown in kilobytes
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.setIndeterminate(false);
					// Shifting right by 10 divides by 1024: totalSize 5,242,880 bytes gives a max
					// of 5120 and downloadedSize 1,048,576 gives progress 1024; the first report
					// also leaves indeterminate mode.
					progressDialog.setMax((int) (totalSize >> 10));
					progressDialog.setProgress((int) (downloadedSize >> 10));
				} catch (Exception e) {
				}
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INSTALL_REQUEST_CODE) {
			// keeps onResume from starting another download
			installStarted = true;
		}

		// resultCode is not read, so any return from the installer reaches this branch.
		if (upgradeMandatory) {
			DialogHelper.createBuilder(this).setTitle("Update required")
					.setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
					.setPositiveButton("Install",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(apkFile), MIME_TYPE_APK);

									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

									// Reruns the installer on the same file, which brings control
									// back to onActivityResult, so this dialog appears again after
									// each return.
									startActivityForResult(intent, INSTALL_REQUEST_CODE);
								}
							})
					.setNegativeButton("Exit",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent exitIntent = new Intent(Intent.ACTION_MAIN);
									exitIntent.addCategory(Intent.CATEGORY_HOME);
									exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									AutoUpdateActivity.this.startActivity(exitIntent);
									// Sends the user to the home screen and then ends the whole
									// process, so no callback is reported.
									System.exit(0);
								}
							})
					.setIcon(android.R.drawable.ic_popup_sync)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// disabling back button on the dialog, only install will be accepted
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								return true;
							}
							return false;
						}
					}).setOnCancelListener(null).show();
		} else {
			// An optional upgrade reports onUpdateDismissed after the installer returns, whatever
			// its result.
			finishWithResult(false);
		}
	}

	/**
	 * Returns a folder where update APK can be downloaded to and installed from
	 */
	private File getUpdateDirectory(Context context) {

		File directory = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// this path is to satisfy old API (pre 8) where external storage
			// is not structured
			String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName() + "/cache/";
			directory = new File(path);
			if (!directory.exists() && !directory.mkdirs()) {
				directory = null;
			}
		} else {
			// getExternalCacheDir returns null when external storage is unavailable, which the
			// check below covers.
			directory = context.getExternalCacheDir();
		}

		if (directory == null) {
			// Falls back to the app's internal cache directory when no external directory could be
			// used.
			directory = context.getCacheDir();
		}

		return directory;
	}


	private void finishWithResult(boolean declined) {
		// Without a callback the method only logs, and the activity stays open instead of
		// finishing.
		if (callback == null) {
			Log.e("TESTFAIRYSDK", "AutoUpdateCallback must be set before starting AutoUpdateActivity");
			return;
		}

		if (declined) {
			callback.onUpdateDeclined();
		} else {
			callback.onUpdateDismissed();
		}
		finish();
	}

	/**
	 * Must run before the activity starts; the value replaces any earlier callback for all later
	 * instances.
	 */
	public static void setCallback(AutoUpdateCallback _callback) {
		callback = _callback;
	}
}
