package com.lanviza.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.lanviza.Event;
import com.lanviza.StringConstants;
import com.lanviza.api.ApiClient;
import com.lanviza.screenshot.AdView;
import com.lanviza.screenshot.JsonUtils;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ScreenHash;
import com.lanviza.util.ViewNode;
import com.lanviza.view.ViewTreeUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compresses the last captured screenshot and uploads it.
 */
final class ScreenshotUploadTask implements Runnable {

	
	/**
	 * Every run of this object shares this buffer, and the bytes are copied out with toByteArray
	 * before they are handed on.
	 */
	private ByteArrayOutputStream jpegBuffer;

	private Bootstrap bootstrap;
	
	ScreenshotUploadTask(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
		jpegBuffer = new ByteArrayOutputStream();
	}
	
	public final void run() {
		
		// With no captured frame, report that no screenshot was sent and stop.
		if (bootstrap.lastBitmap == null) {
			bootstrap.setScreenshotPending(false);
			return;
		}

		// The screen hash was built from the previous frame. If it rejects this one, drop the frame and
		// restart the capture timer.
		if (bootstrap.lastScreenHash != null && !bootstrap.lastScreenHash.hasChanged(bootstrap.lastBitmap)) {

			bootstrap.lastBitmap = null;
			bootstrap.setLastViewNode(null);
			bootstrap.setScreenshotPending(false);

			bootstrap.lastCaptureTime = System.currentTimeMillis();

			return;
		}

		// The next frame will be checked against this one.
		bootstrap.lastScreenHash = new ScreenHash(bootstrap.lastBitmap);

		// These are taken into locals so one frame, its view node and its capture time travel
		// together through the upload.
		String activityName = bootstrap.screenshotActivityName();
		Bitmap bitmap = bootstrap.lastBitmap;
		ViewNode viewNode = bootstrap.viewSnapshot;
		// check if screenshot is blank before sending
		if(BitmapUtils.isBlank(bitmap)) {
			bootstrap.log(StringConstants.SCREENSHOT_BLANK);
			bootstrap.lastBitmap = null;
			bootstrap.setLastViewNode(null);
			bootstrap.setScreenshotPending(false);
			bootstrap.lastCaptureTime = System.currentTimeMillis();
			return;
		}
		
		boolean error = false;
		
		try {
			
			long screenshotAt = System.currentTimeMillis();
			
			/*
			 * Begin compression.
			 */
			long compressStartedAt = System.currentTimeMillis();
			
			// Without the reset, the previous frame's JPEG bytes would stay in front of this one.
			jpegBuffer.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, Bootstrap.options.getJpegQuality(), jpegBuffer);

			// This accumulates across frames and is never reset here.
			bootstrap.frameTimings.compressMillis += System.currentTimeMillis() - compressStartedAt;
			/*
			 * End compression.
			 */
			
			bootstrap.screenshotSeq++;
			
			// The seq just incremented is shared by this event and the upload params, which ties
			// the view node to this exact frame.
			if (viewNode != null) {
				Map<String, Object> eventExtra = new HashMap<>(2);
				eventExtra.put("seq", bootstrap.screenshotSeq);
				eventExtra.put("viewNode", viewNode);
				Event e = new Event(23, eventExtra);
				bootstrap.eventQueue.add(e);
			}
			
			Map<String, String> params = new HashMap<String, String>(8);
			params.put("sessionToken", bootstrap.session.getSessionToken());
			params.put("seq", String.valueOf(bootstrap.screenshotSeq));
			params.put("timestamp", String.valueOf(screenshotAt));
			params.put(StringConstants.activityParam, activityName);
			params.put("type", "0");

			// Attach the first ad's network, bounds and destination URL, if any ads are known.
			if (bootstrap.adInfoList != null && bootstrap.adInfoList.size() > 0) {

				// Only the first known ad is reported, with its rect sent as [left, top, right,
				// bottom].
				List<AdView> localAdInfo = bootstrap.adInfoList;

				
				List<WebView> foundWebViews = ViewTreeUtils.findViewsByClass(localAdInfo.get(0).getView(), WebView.class);
				String nativeAppUrl = null;
				if (foundWebViews != null && foundWebViews.size() > 0) {
					WebView webview = foundWebViews.get(0);
					// destinationUrl is added only when the first WebView found under the ad view
					// has a recorded URL.
					if (bootstrap.nativeAppUrls.containsKey(webview)) {
						nativeAppUrl = bootstrap.nativeAppUrls.get(webview);
					}
				}

				JSONObject adsExtraObj = new JSONObject();
				JSONArray adsArray = new JSONArray();

				JSONObject adsObject = new JSONObject();

				adsObject.put("network", localAdInfo.get(0).getNetwork());

				JSONArray array = new JSONArray();
				array.put(localAdInfo.get(0).getRect().left);
				array.put(localAdInfo.get(0).getRect().top);
				array.put(localAdInfo.get(0).getRect().right);
				array.put(localAdInfo.get(0).getRect().bottom);
	
				adsObject.put("rect", array);


				if (nativeAppUrl != null) {
					adsObject.put("destinationUrl", nativeAppUrl);
				}
				
				adsArray.put(adsObject);

				adsExtraObj.put("ads", adsArray);

				// An example payload is
				// {"ads":[{"network":...,"rect":[l,t,r,b],"destinationUrl":...}]}, URI-encoded
				// into a single param.
				params.put("extra", Uri.encode(adsExtraObj.toString()));
			}

			// The size is read before copying, and both values equal the compressed JPEG length.
			Bootstrap.ScreenshotCallback screenshotCallback = bootstrap.new ScreenshotCallback(jpegBuffer.size());

			byte[] jpegData = jpegBuffer.toByteArray();
			
			// The same params, bytes and callback go both to submitScreenshot and to the direct
			// upload below.
			bootstrap.submitScreenshot(new JsonUtils(params, jpegData, screenshotCallback));

			new ApiClient(bootstrap.session.getServerUrl()).uploadScreenshot(params, jpegData, screenshotCallback);

			bootstrap.log(StringConstants.SCREENSHOT_SENT + activityName);
			
		} catch (Throwable e) {
			
			// Any Throwable, including JSON or memory errors, ends up here, and nothing propagates
			// out of run().
			error = true;
			
		} finally {
			
			if (error) {
				Log.e("TESTFAIRYSDK", StringConstants.SCREENSHOT_FAILED);
				bootstrap.onScreenshotFailed();
			}
		}
	}
	
	/**
	 * This does the same as run(), but it takes a caller-given activity name and frame and skips the
	 * screen hash check.
	 */
	private void sendScreenshot(String activityName, Bitmap bitmap, ViewNode viewNode) {
		// check if screenshot is blank before sending
		if(BitmapUtils.isBlank(bitmap)) {
			bootstrap.log(StringConstants.SCREENSHOT_BLANK);
			bootstrap.lastBitmap = null;
			bootstrap.setLastViewNode(null);
			bootstrap.setScreenshotPending(false);

			bootstrap.lastCaptureTime = System.currentTimeMillis();
			
			return;
		}

		boolean error = false;

		try {

			long now = System.currentTimeMillis();
			
			/*
			 * Begin compression.
			 */
			long compressStartedAt = System.currentTimeMillis();

			jpegBuffer.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, Bootstrap.options.getJpegQuality(), jpegBuffer);

			bootstrap.frameTimings.compressMillis += System.currentTimeMillis() - compressStartedAt;
			/*
			 * End compression.
			 */

			bootstrap.screenshotSeq++;
			
			if (viewNode != null) {
				Map<String, Object> eventExtra = new HashMap<>(2);
				eventExtra.put("seq", bootstrap.screenshotSeq);
				eventExtra.put("viewNode", viewNode);
				Event e = new Event(23, eventExtra);
				bootstrap.eventQueue.add(e);
			}

			Map<String, String> params = new HashMap<String, String>(8);
			params.put("sessionToken", bootstrap.session.getSessionToken());
			params.put("seq", String.valueOf(bootstrap.screenshotSeq));
			params.put("timestamp", String.valueOf(now));
			params.put(StringConstants.activityParam, activityName);
			params.put("type", "0");

			// Attach the first ad's network, bounds and destination URL, if any ads are known.
			if (bootstrap.adInfoList != null && bootstrap.adInfoList.size() > 0) {

				List<AdView> localAdInfo = bootstrap.adInfoList;


				List<WebView> foundWebViews = ViewTreeUtils.findViewsByClass(localAdInfo.get(0).getView(), WebView.class);
				String nativeAppUrl = null;
				if (foundWebViews != null && foundWebViews.size() > 0) {
					WebView webview = foundWebViews.get(0);
					if (bootstrap.nativeAppUrls.containsKey(webview)) {
						nativeAppUrl = bootstrap.nativeAppUrls.get(webview);
					}
				}

				JSONObject adsExtraObj = new JSONObject();
				JSONArray adsArray = new JSONArray();

				JSONObject adsObject = new JSONObject();

				adsObject.put("network", localAdInfo.get(0).getNetwork());

				JSONArray array = new JSONArray();
				array.put(localAdInfo.get(0).getRect().left);
				array.put(localAdInfo.get(0).getRect().top);
				array.put(localAdInfo.get(0).getRect().right);
				array.put(localAdInfo.get(0).getRect().bottom);

				adsObject.put("rect", array);


				if (nativeAppUrl != null) {
					adsObject.put("destinationUrl", nativeAppUrl);
				}

				adsArray.put(adsObject);

				adsExtraObj.put("ads", adsArray);

				params.put("extra", Uri.encode(adsExtraObj.toString()));
			}

			Bootstrap.ScreenshotCallback screenshotCallback = bootstrap.new ScreenshotCallback(jpegBuffer.size());

			byte[] jpegData = jpegBuffer.toByteArray();

			bootstrap.submitScreenshot(new JsonUtils(params, jpegData, screenshotCallback));

			new ApiClient(bootstrap.session.getServerUrl()).uploadScreenshot(params, jpegData, screenshotCallback);

			bootstrap.log(StringConstants.SCREENSHOT_SENT + activityName);

		} catch (Throwable e) {

			error = true;

		} finally {

			if (error) {
				Log.e("TESTFAIRYSDK", StringConstants.SCREENSHOT_FAILED);
				bootstrap.onScreenshotFailed();
			}
		}
	}
	/**
	 * Precondition is that localAdInfo is non-empty, because get(0) is used. It builds the same
	 * "extra" param as the inline code.
	 */
	private void attachAdInfo(List<AdView> localAdInfo, Map<String, String> params) throws JSONException {
		String nativeAppUrl = null;
		List<WebView> foundWebViews = ViewTreeUtils.findViewsByClass(localAdInfo.get(0).getView(), WebView.class);
		if (foundWebViews != null && foundWebViews.size() > 0) {
			WebView webview = foundWebViews.get(0);
			if (bootstrap.nativeAppUrls.containsKey(webview)) {
				nativeAppUrl = bootstrap.nativeAppUrls.get(webview);
			}
		}
		JSONObject adsExtraObj = new JSONObject();
		JSONArray adsArray = new JSONArray();
		JSONObject adsObject = new JSONObject();
		adsObject.put("network", localAdInfo.get(0).getNetwork());
		JSONArray array = new JSONArray();
		array.put(localAdInfo.get(0).getRect().left);
		array.put(localAdInfo.get(0).getRect().top);
		array.put(localAdInfo.get(0).getRect().right);
		array.put(localAdInfo.get(0).getRect().bottom);
		adsObject.put("rect", array);
		if (nativeAppUrl != null) {
			adsObject.put("destinationUrl", nativeAppUrl);
		}
		adsArray.put(adsObject);
		adsExtraObj.put("ads", adsArray);
		params.put("extra", Uri.encode(adsExtraObj.toString()));
	}
	
}
