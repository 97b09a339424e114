package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Event;
import com.lanviza.KeyValue;
import com.lanviza.StringConstants;
import com.lanviza.crash.EventHub;
import com.lanviza.config.Options;
import com.lanviza.http.ResponseCallback;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.session.SessionInfo;
import com.lanviza.upload.EventManager;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ScreenHash;
import com.lanviza.util.ViewNode;
import com.lanviza.util.WindowCallbackWrapper;
import com.lanviza.util.WindowManagerViews;
import com.lanviza.view.ViewTreeUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task resizes and sends screenshots from the client device to the server.
 */
public final class ScreenshotTask extends TimerTask {

    private static final int IDLE_STATE = 0;
    private static final int CAPTURING_STATE = 1;
    private final EventManager eventQueue;
    private final Options settings;
    private final SessionInfo session;
    private final ScreenshotListener listener;
    private final Handler handler;
    private boolean paused = false;
    private String activityName = null;
    private ApiClient restClient;
    /**
     * While true, run() returns early, so at most one capture or upload is in flight. It is set
     * before the UI-thread capture is posted. It is cleared when a frame is skipped, when an
     * upload fails (markForResend), or when an upload succeeds or throws (resetState).
     */
    private boolean uploadInProgress = false;
    private long lastCaptureTime = 0;
    private JsonUtils lastScreenshot;
    /**
     * Set by markForResend after a failed upload and cleared by resetState. While it is true and
     * lastScreenshot is held, the next due tick resends the stored bytes instead of capturing.
     */
    private boolean resendPending = false;
    private int sequenceNumber = 0;
    private Bitmap pendingBitmap = null;
    private ViewNode pendingViewNode = null;
    private List adViews = null;
    private ScreenHash frameHasher = null;
    /**
     * Static, so every instance shares it. Ids added through ignoreView or ignoreViewId are passed
     * to every later capture.
     */
    private static final Set ignoredViewIds = new HashSet(8);
    // The URL each ad WebView opens, filled by the instrumented WebView hook (Bootstrap.LDWBU).
    // Weak keys, so an entry does not keep a WebView alive.
    public static final WeakHashMap<WebView, String> webViewUrls = new WeakHashMap<WebView, String>(2);
    private final ViewTreeRenderer capturer = new ViewTreeRenderer(new ScreenshotSink() {
        @Override
        public void deliverEmpty(Bitmap bitmap, ViewNode viewNode) {
            deliver(null, null, null);
        }

        @Override
        public void deliver(Bitmap bitmap, ViewNode viewNode, List adViews) {
            // The capture result is parked in fields and handed to the handler thread. Scaling,
            // JPEG encoding and the network call then stay off the UI thread.
            ScreenshotTask.this.pendingBitmap = bitmap;
            ScreenshotTask.this.adViews = adViews;
            ScreenshotTask.this.pendingViewNode = viewNode;

            handler.post(uploadTask);
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return null;
        }
    });

    public ScreenshotTask(
            final EventManager eventQueue,
            final Options settings,
            final SessionInfo session,
            final ScreenshotListener listener) {

        this.eventQueue = eventQueue;
        this.settings = settings;
        this.session = session;
        this.listener = listener;

        // A null session config leaves restClient null. run() then does nothing until setSession
        // is given a value.
        setSession(session.getSessionConfig());
        capturer.setHideInputs(this.settings.isSecure());

        // One dedicated looper thread, so posted uploadTask runs execute one at a time and never
        // overlap.
        final HandlerThread handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();

        // Create the callback handler.
        this.handler = new Handler(handlerThread.getLooper());
    }

    public final void setSession(final KeyValue session) {
        if (session != null)
            this.restClient = new ApiClient(session.getValue());
    }

    public static void ignoreView(final View view) {
        // A view with no id adds View.NO_ID to the shared set.
        ScreenshotTask.ignoreViewId(view.getId());
    }

    public static void ignoreViewId(final Integer viewId) {
        ScreenshotTask.ignoredViewIds.add(viewId);
    }

    /**
     * Cheap gates come first. View tracking runs on every tick that finds an activity, even when
     * the capture is then skipped because an upload is in flight or the interval has not elapsed.
     */
    @Override
    public final void run() {
        if (restClient == null) {
            Log.d("TESTFAIRYSDK", "restClient is not set!!");
            return;
        }

        // Skip while paused.
        if (paused) {
            return;
        }

        // If we have not configured to send screenshots even on cellular data networks
        // and we are not connected to wifi - just skip the task and notify for the skip
        if (settings.isWifiOnly() && !NetworkUtils.isWifiConnected()) {
            // Only the wifi-only skip notifies the listener; the other early returns are silent.
            listener.onScreenshotSkipped();
            return;
        }

        // Skip while an uncaught exception is being reported.
        if (EventHub.isBusy()) {
            return;
        }

        // Skip when the session is not recording.
        if (!session.isSessionActive()) {
            return;
        }

        // Root views currently displayed.
        final View[] views = WindowManagerViews.getViews();
        if (views == null || views.length == 0) {
            return;
        }

        final Activity activity = ViewTreeUtils.findActivity(views);

        if (activity == null) {
            return;
        }

        // Track the current views.
        WindowCallbackWrapper.install(views, eventQueue, this.settings);

        final List viewList = Arrays.asList(views);

        // A capture or upload is already in progress.
        if (uploadInProgress) {
            return;
        }

        // Skip if the last capture was too recent.
        if ((System.currentTimeMillis() - lastCaptureTime) < settings.getScreenshotInterval()) {
            return;
        }

        // if previous screenshot does not have an OK status from the server, we need to send it again
        if (resendPending && lastScreenshot != null) {
            // The resend path takes no new capture. It reuses the stored parameters, bytes and
            // callback.
            uploadInProgress = true;
            resend(lastScreenshot);
            return;
        }

        // Set before posting to the UI thread, so ticks arriving while the capture is queued bail
        // out above.
        uploadInProgress = true;

        // The view hierarchy is captured on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Capture the screenshot.
                final long uiTs = System.currentTimeMillis();

                final View decorView = activity.getWindow().getDecorView();

                // Views above the decor view.
                final List subViews = new ArrayList(viewList);
                // Root views after the decor view are windows stacked above it. If the decor view
                // is not found, indexOf gives -1, the sublist starts at 0, and every root view is
                // passed as "top".
                final int decorViewIndex = subViews.indexOf(decorView);
                final List top = subViews.subList(decorViewIndex + 1, viewList.size());

                // The result is delivered to the capture listener.
                capturer.capture(decorView, ignoredViewIds, top);

                final long uiTs2 = System.currentTimeMillis() - uiTs;

                // Only captures taking 100 ms or more on the UI thread are logged.
                if (uiTs2 >= 100) {
                    Log.d("TESTFAIRYSDK", "Screen capture took " + uiTs2 + " ms on UI thread");
                }
            }
        });
    }

    /**
     * A resend carries the original seq and timestamp. If it throws, the stored screenshot is
     * dropped and nothing is retried.
     */
    private void resend(JsonUtils screenshot) {
        try {
            // we need to resend screenshot directly from memory
            Log.d("TESTFAIRYSDK", "Resending previous screenshot");

            restClient.uploadScreenshot(screenshot.values, screenshot.data, screenshot.callback);
        } catch (Throwable t) {
            Log.e("TESTFAIRYSDK", StringConstants.screenshotError);

            resetState();
        }
    }

    /**
     * After a failed upload the bytes stay in lastScreenshot and the interval restarts, so the
     * retry happens one interval later.
     */
    private void markForResend() {
        resendPending = true;
        uploadInProgress = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    /**
     * After a success or an exception nothing is kept for resend. pendingViewNode and adViews are
     * not cleared here.
     */
    private void resetState() {
        resendPending = false;
        lastScreenshot = null;
        pendingBitmap = null;
        uploadInProgress = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    public final void setPaused(final boolean paused) {
        this.paused = paused;
    }

    public final void setActivityName(final String activityName) {
        this.activityName = activityName;
    }

    /**
     * Only the bitmap is replaced. pendingViewNode and adViews keep whatever the last capture
     * delivered.
     */
    public final void onFrameAvailable(final Bitmap bitmap) {
        this.pendingBitmap = bitmap;

        handler.post(uploadTask);
    }

    public Runnable uploadTask = new Runnable() {

        // Reused for every encode and reset first. uploadTask is only posted to the single handler
        // thread, so runs do not share it concurrently.
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public void run() {
            // If we have a screenshot to upload send it.
            if (pendingBitmap == null) {
                uploadInProgress = false;
                return;
            }

            // Skip the frame when the check against the previous frame fails.
            if (frameHasher == null || frameHasher.hasChanged(pendingBitmap)) {
                frameHasher = new ScreenHash(pendingBitmap);
            } else {
                pendingBitmap = null;
                pendingViewNode = null;
                uploadInProgress = false;
                lastCaptureTime = System.currentTimeMillis();
                return;
            }

            // Use the activity name when it was set.
            if (activityName != null) {
                uploadBitmap(activityName, pendingBitmap, pendingViewNode);
                return;
            }

            // Need to deduce the activity name
            final View[] views = WindowManagerViews.getViews();
            final Activity activity = ViewTreeUtils.findActivity(views);

            if (activity != null) {
                uploadBitmap(activity.getClass().getName(), pendingBitmap, pendingViewNode);
            } else {
                uploadInProgress = false;
            }
        }

        // Only the first ad in the list is described. Its destination URL is added only when the
        // first WebView inside it already has an entry in webViewUrls. The JSON is URI-encoded
        // into the single "extra" form field.
        private void addAdExtra(final List adViews, final Map args) throws JSONException {
            String destinationUrl = null;

            // Check if destination url can be determined
            final List webViews = ViewTreeUtils.findViewsByClass(((AdView) adViews.get(0)).getView(), WebView.class);
            if (webViews != null && webViews.size() > 0) {
                final WebView webView = (WebView) webViews.get(0);
                if (webViewUrls.containsKey(webView)) {
                    destinationUrl = (String) webViewUrls.get(webView);
                }
            }

            final JSONObject extra = new JSONObject();
            final JSONArray ads = new JSONArray();
            final JSONObject ad = new JSONObject();
            ad.put("network", ((AdView) adViews.get(0)).getNetwork());

            final JSONArray rect = new JSONArray();
            rect.put(((AdView) adViews.get(0)).getBounds().left);
            rect.put(((AdView) adViews.get(0)).getBounds().top);
            rect.put(((AdView) adViews.get(0)).getBounds().right);
            rect.put(((AdView) adViews.get(0)).getBounds().bottom);
            ad.put("rect", rect);

            if (destinationUrl != null) {
                ad.put("destinationUrl", destinationUrl);
            }

            ads.put(ad);
            extra.put("ads", ads);

            args.put("extra", Uri.encode(extra.toString()));
        }

        /**
         * Resizes the screenshot, compresses it to JPEG in a byte buffer and uploads it.
         */
        private void uploadBitmap(final String activityName, final Bitmap bitmap, final ViewNode viewNode) {

            if (BitmapUtils.isBlank(bitmap)) {
                Log.d("TESTFAIRYSDK", StringConstants.screenshotSkipped);

                // Skip this screenshot.
                pendingBitmap = null;
                pendingViewNode = null;
                uploadInProgress = false;
                lastCaptureTime = System.currentTimeMillis();
                return;
            }

            try {
                final long ts1 = System.currentTimeMillis();

                buffer.reset();

                int quality = settings.getScreenshotQuality();
                // resize + compress image
                Bitmap resizedImage = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (bitmap.getWidth() * settings.getScreenshotScale()),
                        (int) (bitmap.getHeight() * settings.getScreenshotScale()),
                        true);
                // The quality setting is passed straight through; Bitmap.compress takes 0 to 100.
                resizedImage.compress(Bitmap.CompressFormat.JPEG, quality, buffer);

                // Incremented once per encoded frame, never on resend. The same value ties the
                // view-tree event to the uploaded image.
                sequenceNumber++;
                final int seqNumber = sequenceNumber;

                if (viewNode != null) {
                    final Map viewTreePayload = new HashMap(2);
                    viewTreePayload.put("seq", Integer.valueOf(seqNumber));
                    viewTreePayload.put("viewNode", viewNode);

                    final Event e = new Event(23, viewTreePayload);

                    eventQueue.addEvent(e);
                }

                final Map uploadParameters = new HashMap(8);

                uploadParameters.put("sessionToken", session.getSessionConfig().getKey());
                uploadParameters.put("seq", String.valueOf(seqNumber));
                uploadParameters.put("timestamp", String.valueOf(ts1));
                uploadParameters.put(StringConstants.activityParam, activityName);
                uploadParameters.put("type", "0");

                // If we have some ad boxes visible encode their properties and location to the image
                if (adViews != null && adViews.size() > 0) {
                    // Add ad details to request body
                    addAdExtra(adViews, uploadParameters);
                }

                ScreenshotSendListener screenshotSendListener = new ScreenshotSendListener(seqNumber);
                final byte[] payload = buffer.toByteArray();

                // Stored before the upload starts, so the failure callback can trigger a resend of
                // these exact bytes.
                lastScreenshot = new JsonUtils(uploadParameters, payload, screenshotSendListener);
                restClient.uploadScreenshot(uploadParameters, payload, screenshotSendListener);
                Log.d("TESTFAIRYSDK", StringConstants.screenshotSent + activityName);

            } catch (final Throwable e) {
                Log.e("TESTFAIRYSDK", StringConstants.screenshotError);
                resetState();
            }
        }
    };

    /**
     * Failure keeps the screenshot for a resend (markForResend). Success drops it and frees the task
     * for a new capture (resetState).
     */
    final class ScreenshotSendListener extends ResponseCallback {

        private ScreenshotTask outer = ScreenshotTask.this;
        private int seq;

        public ScreenshotSendListener(int seq) {
            this.seq = seq;
        }

        @Override
        public void onFailure(final Throwable t, final String payload) {
            super.onFailure(t, payload);

            Log.d("TESTFAIRYSDK", "Failed to send screenshot # " + sequenceNumber + ", Message: " + t.getMessage());
            listener.onScreenshotSkipped();

            markForResend();
        }

        @Override
        public void onSuccess(final String payload) {
            super.onSuccess(payload);

            outer.listener.onScreenshotSent(seq);
            resetState();

        }
    }

    public interface ScreenshotListener {

        void onScreenshotSent(int seq);

        void onScreenshotSkipped();
    }
}
