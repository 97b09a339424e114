package com.lanviza.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Constants;
import com.lanviza.Event;
import com.lanviza.capture.AdInfo;
import com.lanviza.capture.ScreenshotPayload;
import com.lanviza.capture.ViewFinder;
import com.lanviza.api.ApiClient;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ScreenshotFilter;
import com.lanviza.util.ViewNode;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenshotTask3 implements Runnable {

	private ByteArrayOutputStream jpegBuffer;
	private Bootstrap bootstrap;

	ScreenshotTask3(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
		this.jpegBuffer = new ByteArrayOutputStream();
	}

	public final void run() {

		// With no bitmap there is nothing to upload, but the task must still report completion.
		if (bootstrap.screenshotBitmap == null) {
			bootstrap.handleTaskFinishedWithoutUpload(false);
			return;
		}

		if (bootstrap.screenshotFilter != null && !bootstrap.screenshotFilter.hasChanged(bootstrap.screenshotBitmap)) {
			// An unchanged frame is dropped, and lastUploadedScreenshot is still updated, so
			// skipping counts as an upload for timing.
			bootstrap.screenshotBitmap = null;
			bootstrap.setMultipleScreenshotBitmap(null);
			bootstrap.handleTaskFinishedWithoutUpload(false);
			bootstrap.lastUploadedScreenshot = System.currentTimeMillis();
			return;
		}

		// The filter is rebuilt from this frame, so the next frame is compared against the one
		// uploaded now.
		bootstrap.screenshotFilter = new ScreenshotFilter(bootstrap.screenshotBitmap);

		String imagePath = bootstrap.getScreenshotJpgFilePath();

		uploadScreenshot(imagePath, bootstrap.screenshotBitmap, bootstrap.screenshotViewNode);
	}

	private void uploadScreenshot(String imagePath, Bitmap bitmap, ViewNode viewNode) {

		if (BitmapUtils.isBlank(bitmap)) {
			bootstrap.debugLog(Constants.SCREENSHOT_BLANK_MESSAGE);
			bootstrap.screenshotBitmap = null;
			bootstrap.setMultipleScreenshotBitmap(null);
			bootstrap.handleTaskFinishedWithoutUpload(false);
			bootstrap.lastUploadedScreenshot = System.currentTimeMillis();
			return;
		}

		try {
			long timestamp = System.currentTimeMillis();
			long compressStart = System.currentTimeMillis();
			// jpegBuffer is reused across runs and must be emptied before each compress.
			jpegBuffer.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, Bootstrap.settings.getJpegQuality(), jpegBuffer);
			bootstrap.stats.jpegCompressTime += System.currentTimeMillis() - compressStart;
			// Incremented before the view-node event and the params are built, so both carry the
			// same seq.
			bootstrap.screenshotSeq++;

			if (viewNode != null) {
				Map data = new HashMap(2);
				data.put("seq", bootstrap.screenshotSeq);
				data.put("viewNode", viewNode);
				// Event type 23 ties the view tree to this screenshot's seq.
				Event event = new Event(23, data);
				bootstrap.eventQueue.add(event);
			}

			Map params = new HashMap(8);
			params.put("sessionToken", bootstrap.session.getTitle());
			params.put("seq", String.valueOf(bootstrap.screenshotSeq));
			params.put("timestamp", String.valueOf(timestamp));
			params.put(Constants.SCREENSHOT_PATH_KEY, imagePath);
			params.put("type", String.valueOf(0));

			if (bootstrap.getAdViews() != null && bootstrap.getAdViews().size() > 0) {
				addAdExtra(bootstrap.getAdViews(), params);
			}

			UploadListener listener = new UploadListener(bootstrap, jpegBuffer.size());
			byte[] jpeg = jpegBuffer.toByteArray();
			// The same params, bytes and listener are both queued and sent directly.
			bootstrap.queueScreenshot(new ScreenshotPayload(params, jpeg, listener));

			ApiClient sender = new ApiClient(bootstrap.session.getMessage());
			sender.sendScreenshot(params, jpeg, listener);

			bootstrap.debugLog(Constants.SCREENSHOT_SENT_MESSAGE + imagePath);
		} catch (Throwable e) {
			Log.e("TESTFAIRYSDK", Constants.SCREENSHOT_ERROR_MESSAGE);
			bootstrap.handleScreenshotError();
		}
	}

	/**
	 * Adds the first ad's network, bounds and destination url to the request as "extra".
	 */
	private void addAdExtra(List ads, Map params) throws JSONException {
		// Only the first ad is reported. A destination URL is added only when the first WebView
		// inside it has a recorded URL.
		String destinationUrl = null;
		List webViews = ViewFinder.findViewsOfType(((AdInfo) ads.get(0)).getView(), WebView.class);
		if (webViews != null && webViews.size() > 0) {
			WebView view = (WebView) webViews.get(0);
			if (bootstrap.webViewUrls.containsKey(view)) {
				destinationUrl = (String) bootstrap.webViewUrls.get(view);
			}
		}

		JSONObject extra = new JSONObject();
		JSONArray adArray = new JSONArray();
		JSONObject ad = new JSONObject();
		ad.put("network", ((AdInfo) ads.get(0)).getNetwork());

		JSONArray rect = new JSONArray();
		rect.put(((AdInfo) ads.get(0)).getBounds().left);
		rect.put(((AdInfo) ads.get(0)).getBounds().top);
		rect.put(((AdInfo) ads.get(0)).getBounds().right);
		rect.put(((AdInfo) ads.get(0)).getBounds().bottom);
		ad.put("rect", rect);

		if (destinationUrl != null) {
			ad.put("destinationUrl", destinationUrl);
		}

		adArray.put(ad);
		extra.put("ads", adArray);
		// Shape: {"ads":[{"network":..,"rect":[l,t,r,b],"destinationUrl":..}]}, URI-encoded.
		params.put("extra", Uri.encode(extra.toString()));
	}
}
