package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;

import com.lanviza.KeyValue;
import com.lanviza.ResourceStrings;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.api.ViewTree;
import com.lanviza.config.Options;
import com.lanviza.crash.EventHub;
import com.lanviza.events.EventQueue;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.ViewNode;
import com.lanviza.util.ScreenHash;
import com.lanviza.util.WindowManagerViews;
import com.lanviza.util.WindowCallbackWrapper2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

/**
 * Timer-driven capture loop. The busy flag allows only one capture or upload at a time. It is set
 * here before work starts and cleared by the sender, the send callback or clearPending.
 */
public final class ScreenshotTask2 extends TimerTask {

	/**
	 * This set is shared by every task instance, and its ids are passed to each capture.
	 */
	static final Set ignoredViewIds = new HashSet(8);
	public Runnable captureRunnable;
	final ViewTreeRenderer treeCapturer;
	final EventQueue eventSink;
	final Options config;
	final SessionInfo session;
	final ScreenshotTask.ScreenshotListener listener;
	final Handler handler;
	boolean busy;
	long lastCaptureTime;
	int sequence;
	Bitmap pendingBitmap;
	ViewNode pendingViewNode;
	List adViews;
	ScreenHash screenHash;
	ApiClient restClient;
	JsonUtils pendingUpload;
	private static final int TYPE_NONE = 0;
	private static final int TYPE_SCREENSHOT = 1;
	private boolean paused;

	/**
	 * A null argument leaves restClient as it was, and run() does nothing until a client exists.
	 */
	public final void setSessionInfo(KeyValue nameValue) {
		if (nameValue != null)
		{
			restClient = new ApiClient(nameValue.getValue());
		}
	}

	public ScreenshotTask2(EventQueue eventSink, Options config, SessionInfo session, ScreenshotTask.ScreenshotListener listener) {
		this.paused = false;
		this.busy = false;
		this.lastCaptureTime = 0L;
		this.sequence = 0;
		this.pendingBitmap = null;
		this.pendingViewNode = null;
		this.adViews = null;
		this.screenHash = null;
		this.captureRunnable = new ScreenshotSender(this);
		this.eventSink = eventSink;
		this.config = config;
		this.session = session;
		this.listener = listener;
		this.setSessionInfo(session.getSessionConfig());
		this.treeCapturer = new ViewTreeRenderer(new ScreenshotSink(this));
		this.treeCapturer.setHideInputs(config.shouldHideInputs());
		// Encoding and upload run on this thread through postBitmap, away from both the timer
		// thread and the UI thread.
		HandlerThread handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
		handlerThread.start();
		this.handler = new Handler(handlerThread.getLooper());
	}

	public static void ignoreView(View view) {
		ignoreViewId(Integer.valueOf(view.getId()));
	}

	public static void ignoreViewId(Integer id) {
		ignoredViewIds.add(id);
	}

	@Override
	public final void run() {
		if(this.restClient == null){
			Log.d("TESTFAIRYSDK", "restClient is not set!!");
			return;
		}
		if (this.paused) {
			return;
		} else if (this.config.requiresConnectivity() && !NetworkUtils.isConnected()) {
			// This is reported on every tick while offline, not just once.
			this.listener.onScreenshotSkipped();
			return;
		} else if (EventHub.isBusy()) {
			return;
		} else if (!this.session.isSessionActive()) {
			return;
		} else {
			View[] views;
			if ((views = WindowManagerViews.getViews()) != null && views.length != 0) {
				Activity activity;
				if ((activity = ViewTree.findActivity(views)) == null) {
					return;
				} else {
					// The wrapper is installed on every tick before the busy check, so windows
					// that appear during a capture are still wrapped.
					WindowCallbackWrapper2.install(views, this.eventSink, this.config);
					List list = Arrays.asList(views);
					if (this.busy) {
						return;
					} else {
						long time;
						// The interval counts from the end of the previous attempt. With an
						// interval of 1000 ms, a last finish at 5000 and now at 5600, the gap is
						// 600, so this tick is skipped.
						if ((time = System.currentTimeMillis() - this.lastCaptureTime) < (long) this.config.getScreenshotInterval()) {
							return;
						} else if (this.resending && this.pendingUpload != null) {
							this.busy = true;
							this.resendPrevious(this.pendingUpload);
							return;
						} else {
							this.busy = true;
							// View capture has to run on the UI thread.
							activity.runOnUiThread(new CaptureRunnable(this, activity, list));
							return;
						}
					}

				}
			} else {
				return;
			}
		}

	}

	private void resendPrevious(JsonUtils jsonUtil) {
		try {
			Log.d("TESTFAIRYSDK", "Resending previous screenshot");
			this.restClient.uploadImage(jsonUtil.values, jsonUtil.data, jsonUtil.callback);
			return;
		} catch (Throwable throwable) {
			// A resend that throws drops the pending upload, so the next tick takes a fresh
			// capture.
			Log.e("TESTFAIRYSDK", ResourceStrings.SCREENSHOT_FAILED);
			this.clearPending();
			return;
		}
	}

	private void markResending() {
		this.resending = true;
		this.busy = false;
		this.lastCaptureTime = System.currentTimeMillis();
	}

	final void clearPending() {
		this.resending = false;
		this.pendingUpload = null;
		this.pendingBitmap = null;
		this.busy = false;
		this.lastCaptureTime = System.currentTimeMillis();
	}

	boolean resending;

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * The bitmap is stored, and encoding is queued to the handler thread.
	 */
	public final void postBitmap(Bitmap bitmap) {
		this.pendingBitmap = bitmap;
		this.handler.post(this.captureRunnable);
	}
}
