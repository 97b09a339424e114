/*
 * Turns the owner's pending bitmap into a JPEG upload. run sends a frame only if it differs from
 * the last hashed one, and finds an activity among the window manager views to name it.
 * encodeAndSend then scales and compresses the bitmap, records a view-tree event, builds the
 * upload parameters with optional ad metadata, and hands the bytes to the owner's rest client with
 * a SendCallback. All shared state lives on the owner. Every exit path either starts an upload,
 * calls clearPending, or sets busy to false.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.ResourceStrings;
import com.lanviza.Event;
import com.lanviza.api.ViewTree;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ViewNode;
import com.lanviza.util.ScreenHash;
import com.lanviza.util.WindowManagerViews;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenshotSender implements Runnable {
    private ScreenshotTask2 owner;
    /**
     * Reused for every frame and reset before each encode. toByteArray hands a copy to the upload,
     * so the next reset doesn't touch bytes already sent.
     */
    private ByteArrayOutputStream buffer;
    /**
     * Read when building the ad extra: an entry for the ad's first WebView adds destinationUrl,
     * and without one the field is omitted. Weak keys let a discarded WebView drop out without
     * explicit removal.
     */
    private final WeakHashMap webViewUrls;

    ScreenshotSender(ScreenshotTask2 screenshotTask) {
        this.owner = screenshotTask;
        this.buffer = new ByteArrayOutputStream();
        this.webViewUrls = new WeakHashMap(2);
    }

    @Override
    public final void run() {
        // With nothing pending, only busy is released; lastCaptureTime is left as it was.
        if (this.owner.pendingBitmap == null) {
            this.owner.busy = false;
            return;
        }
        // The new hash is stored before sending, so the next frame is compared against this one
        // even if the upload later fails.
        if (this.owner.screenHash == null || this.owner.screenHash.hasChanged(this.owner.pendingBitmap)) {
            this.owner.screenHash = new ScreenHash(this.owner.pendingBitmap);
            View[] aList;
            Activity aActivity;
            // The activity only names the frame; the bitmap itself was captured earlier.
            if ((aActivity = ViewTree.findActivity(aList = WindowManagerViews.getViews())) == null) {
                // No activity to name the frame: it is dropped and busy is released.
                this.owner.clearPending();
                return;
            }
            this.encodeAndSend(aActivity.getClass().getName(), this.owner.pendingBitmap, this.owner.pendingViewNode);
            return;
        }
        // Unchanged frame: it is dropped without an upload, busy is released and lastCaptureTime
        // is stamped with now.
        this.owner.pendingBitmap = null;
        this.owner.pendingViewNode = null;
        this.owner.busy = false;
        this.owner.lastCaptureTime = System.currentTimeMillis();
    }


    /**
     * viewNode, when non-null, goes into a separate event that shares the upload's sequence
     * number.
     */
    private void encodeAndSend(String activityName, Bitmap bitmap, ViewNode viewNode) {
        // A blank bitmap is handled like an unchanged frame in run: nothing is uploaded and the
        // same four fields are reset.
        if (BitmapUtils.isBlank(bitmap)) {
            Log.d("TESTFAIRYSDK", ResourceStrings.SCREENSHOT_SKIPPED);
            this.owner.pendingBitmap = null;
            this.owner.pendingViewNode = null;
            this.owner.busy = false;
            this.owner.lastCaptureTime = System.currentTimeMillis();
            return;
        }
        try {
            // The timestamp is taken before scaling and compression, so it marks when encoding
            // began.
            long currentTimeMs = System.currentTimeMillis();
            this.buffer.reset();
            int quality = this.owner.config.getScreenshotQuality();
            // Both sides are scaled by the same factor and truncated to int. For example,
            // 1081x1920 at 0.5 gives 540x960. A factor small enough to give a zero side makes
            // createScaledBitmap throw, which the catch below turns into clearPending.
            Bitmap bitmapScaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() * this.owner.config.getScreenshotScale()), (int) ((float) bitmap.getHeight() * this.owner.config.getScreenshotScale()), true);
            bitmapScaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, this.buffer);
            // The sequence is bumped before either message is built, so the event and the upload
            // carry the same number. A failure after this point still uses up the number.
            ++this.owner.sequence;
            if (viewNode != null) {
                HashMap map = new HashMap(2);
                // The event stores seq as an int, while the upload parameters store it as a
                // string.
                map.put("seq", this.owner.sequence);
                map.put("viewNode", viewNode);
                Event event = new Event(23, map);
                this.owner.eventSink.addEvent(event);
            }
            HashMap map = new HashMap(8);
            map.put("sessionToken", this.owner.session.getSessionConfig().getKey());
            map.put("seq", String.valueOf(this.owner.sequence));
            map.put("timestamp", String.valueOf(currentTimeMs));
            map.put(ResourceStrings.ACTIVITY_KEY, activityName);
            map.put("type", String.valueOf(0));
            // Only the first ad view is described, giving extra the shape
            // {"ads":[{"network":..,"rect":[left,top,right,bottom],"destinationUrl":..}]} before
            // percent-encoding.
            if (this.owner.adViews != null && this.owner.adViews.size() > 0){
                String destinationUrl = null;
                List list = ViewTree.findViewsByClass(((AdView) this.owner.adViews.get(0)).getView(), WebView.class);
                if (list != null && list.size() > 0) {
                    WebView webView = (WebView) list.get(0);
                    if (this.webViewUrls.containsKey(webView)) {
                        destinationUrl = (String) this.webViewUrls.get(webView);
                    }
                }

                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("network", ((AdView) this.owner.adViews.get(0)).getNetwork());
                JSONArray jsonArray2 = new JSONArray();
                jsonArray2.put(((AdView) this.owner.adViews.get(0)).getBounds().left);
                jsonArray2.put(((AdView) this.owner.adViews.get(0)).getBounds().top);
                jsonArray2.put(((AdView) this.owner.adViews.get(0)).getBounds().right);
                jsonArray2.put(((AdView) this.owner.adViews.get(0)).getBounds().bottom);
                jsonObject2.put("rect", jsonArray2);
                if (destinationUrl != null) {
                    jsonObject2.put("destinationUrl", destinationUrl);
                }
                jsonArray.put(jsonObject2);
                jsonObject.put("ads", jsonArray);
                map.put("extra", Uri.encode(jsonObject.toString()));
            }

            // The callback gets the compressed byte count so that success can report the size
            // sent.
            SendCallback sendCallback = new SendCallback(this.owner, this.buffer.size());
            byte[] data = this.buffer.toByteArray();
            // The parameters, bytes and callback stay on the owner as pendingUpload after the call
            // returns.
            this.owner.pendingUpload = new JsonUtils(map, data, sendCallback);
            this.owner.restClient.uploadImage(map, data, sendCallback);
            Log.d("TESTFAIRYSDK", ResourceStrings.SCREENSHOT_SENT + activityName);
            return;
        } catch (Throwable throwable) {
            Log.e("TESTFAIRYSDK", ResourceStrings.SCREENSHOT_FAILED);
            this.owner.clearPending();
        }
    }

    /**
     * Builds the same ad extra as the inline block in encodeAndSend from the first entry of list,
     * and puts the percent-encoded JSON into map under extra.
     */
    private void addAdExtra(List list, Map map) throws JSONException {
        String destinationUrl = null;
        List list2 = ViewTree.findViewsByClass(((AdView) list.get(0)).getView(), WebView.class);
        if (list2 != null && list2.size() > 0) {
            WebView webView = (WebView) list2.get(0);
            if (this.webViewUrls.containsKey(webView)) {
                destinationUrl = (String) this.webViewUrls.get(webView);
            }
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("network", ((AdView) list.get(0)).getNetwork());
        JSONArray jsonArray2 = new JSONArray();
        jsonArray2.put(((AdView) list.get(0)).getBounds().left);
        jsonArray2.put(((AdView) list.get(0)).getBounds().top);
        jsonArray2.put(((AdView) list.get(0)).getBounds().right);
        jsonArray2.put(((AdView) list.get(0)).getBounds().bottom);
        jsonObject2.put("rect", jsonArray2);
        if (destinationUrl != null) {
            jsonObject2.put("destinationUrl", destinationUrl);
        }
        jsonArray.put(jsonObject2);
        jsonObject.put("ads", jsonArray);
        map.put("extra", Uri.encode(jsonObject.toString()));
    }
}
