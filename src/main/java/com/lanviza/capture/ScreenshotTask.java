package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Event;
import com.lanviza.Messages;
import com.lanviza.KeyValue;
import com.lanviza.config.Options;
import com.lanviza.upload.EventManager;
import com.lanviza.http.ResponseCallback;
import com.lanviza.crash.EventHub;
import com.lanviza.session.SessionInfo;
import com.lanviza.api.ViewTree;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.screenshot.AdView;
import com.lanviza.screenshot.JsonUtils;
import com.lanviza.screenshot.ScreenshotSink;
import com.lanviza.screenshot.ViewTreeRenderer;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ScreenHash;
import com.lanviza.util.ViewNode;
import com.lanviza.util.WindowCallbackWrapper;
import com.lanviza.util.WindowManagerViews;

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
import org.json.JSONObject;

/**
 * Timer-driven screenshot pipeline. run() decides whether to capture and starts capture on the UI
 * thread; captureTask, posted to a private handler thread by offerBitmap, compresses and uploads.
 * The uploading flag keeps at most one capture or upload in flight between the two.
 */
public final class ScreenshotTask extends TimerTask
{
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    final EventManager eventSender;
    private final ScreenshotListener listener;
    final Options config;
    final SessionInfo session;
    private boolean paused;
    boolean uploading;
    long lastCaptureTime;
    private boolean retrying;
    ApiClient restClient;
    JsonUtils lastUpload;
    int sequence;
    final Handler handler;
    Bitmap pendingBitmap;
    ViewNode pendingViewNode;
    List adNodes;
    ScreenHash screenDiffer;
    /**
     * Static, so ids ignored through ignoreView apply to every instance; duplicate ids collapse in
     * the set.
     */
    private static final Set ignoredIds = new HashSet(8);
    private final ViewTreeRenderer viewCollector;
    public Runnable captureTask;


    public final void setSession(KeyValue session)
    {
        // A null session leaves restClient as it was; while it stays null, run() only logs.
        if(session != null)
        {
            restClient = new ApiClient(session.getValue());
        }
    }


    public ScreenshotTask(EventManager eventSender, Options config, SessionInfo session, ScreenshotListener listener)
    {
        paused = false;
        uploading = false;
        lastCaptureTime = 0L;
        retrying = false;
        sequence = 0;
        pendingBitmap = null;
        pendingViewNode = null;
        adNodes = null;
        screenDiffer = null;
        viewCollector = new ViewTreeRenderer(new ScreenshotSink() {
            public void deliver(Bitmap bitmap, ViewNode viewNode, List nodes)
            {
                pendingBitmap = bitmap;
                adNodes = nodes;
                pendingViewNode = viewNode;
                handler.post(captureTask);
            }
        });

        this.eventSender = eventSender;
        this.config = config;
        this.session = session;
        this.listener = listener;
        setSession(session.getSessionConfig());

        captureTask = new Runnable() {
            private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            private final WeakHashMap webViewUrls = new WeakHashMap(2);

            public void run()
            {
                // A capture that produced no bitmap just releases the in-flight flag.
                if (pendingBitmap == null)
                    uploading = false;
                else
                {
                    // Drop the screenshot if the screen did not change since the last one.
                    if(screenDiffer != null && !screenDiffer.hasChanged(pendingBitmap))
                    {
                        pendingBitmap = null;
                        pendingViewNode = null;
                        uploading = false;
                        // Stamping the time makes the next capture wait a full interval even
                        // though nothing was sent.
                        lastCaptureTime = System.currentTimeMillis();
                        return;
                    }
                    else
                    {
                        // The accepted bitmap becomes the baseline for the next change check.
                        screenDiffer = new ScreenHash(pendingBitmap);
                        Activity activity;
                        View views[] = WindowManagerViews.getViews();
                        activity = ViewTree.findActivity(views);
                        if(activity != null)
                        {
                            String activityName = activity.getClass().getName();
                            Bitmap screenshot = pendingBitmap;
                            ViewNode viewNode = pendingViewNode;
                            List nodes = adNodes;

                            if (BitmapUtils.isBlank(screenshot))
                            {
                                Log.d("TESTFAIRYSDK", Messages.SCREENSHOT_SKIPPED);
                                pendingBitmap = null;
                                pendingViewNode = null;
                                uploading = false;
                                lastCaptureTime = System.currentTimeMillis();
                                return;
                            }

                            try
                            {
                                long now = System.currentTimeMillis();
                                // The buffer is reused across runs. toByteArray below copies its
                                // contents, so the bytes kept in lastUpload survive the next
                                // reset.
                                buffer.reset();
                                int jpegQuality = config.getJpegQuality();
                                // Both sides scale by the same factor and truncate: 1080x1920 at
                                // 0.5 gives 540x960.
                                int shrinkWidth = (int)(screenshot.getWidth() * config.getScreenshotScale());
                                int shrinkHeight = (int)(screenshot.getHeight() * config.getScreenshotScale());
                                Bitmap scaledScreenshot = Bitmap.createScaledBitmap(screenshot, shrinkWidth, shrinkHeight, true);
                                scaledScreenshot.compress(Bitmap.CompressFormat.JPEG, jpegQuality, buffer);
                                // Incremented before both uses so the view-node event and the
                                // upload carry the same seq.
                                sequence++;

                                if (viewNode != null)
                                {
                                    Map map = new HashMap(2);
                                    map.put("seq", sequence);
                                    map.put("viewNode", viewNode);
                                    Event ev = new Event(23, map);
                                    eventSender.addEvent(ev);
                                }
                                Map map = new HashMap(8);
                                map.put("sessionToken", session.getSessionConfig().getSessionToken());
                                map.put("seq", String.valueOf(sequence));
                                map.put("timestamp", String.valueOf(now));
                                map.put(Messages.ACTIVITY_KEY, activityName);
                                map.put("type", String.valueOf(0));

                                // Only the first ad node is reported, as a one-element ads array.
                                // The JSON is URI-encoded before it goes into the form map.
                                if (nodes != null && nodes.size() > 0)
                                {
                                    String destinationUrl = null;
                                    List nestedWebViews = ViewTree.findViewsByClass(((AdView)nodes.get(0)).getView(), WebView.class);
                                    if (nestedWebViews != null && nestedWebViews.size() > 0 && webViewUrls.containsKey(nestedWebViews.get(0)))
                                        destinationUrl = (String)webViewUrls.get(nestedWebViews.get(0));
                                    JSONObject jsonObject = new JSONObject();
                                    JSONArray adsArray = new JSONArray();
                                    JSONObject adObject = new JSONObject();
                                    adObject.put("network", ((AdView)nodes.get(0)).getNetwork());
                                    JSONArray adRect = new JSONArray();
                                    adRect.put(((AdView)nodes.get(0)).getBounds().left);
                                    adRect.put(((AdView)nodes.get(0)).getBounds().top);
                                    adRect.put(((AdView)nodes.get(0)).getBounds().right);
                                    adRect.put(((AdView)nodes.get(0)).getBounds().bottom);
                                    adObject.put("rect", adRect);
                                    if (destinationUrl != null)
                                        adObject.put("destinationUrl", destinationUrl);
                                    adsArray.put(adObject);
                                    jsonObject.put("ads", adsArray);
                                    map.put("extra", Uri.encode(jsonObject.toString()));
                                }

                                UploadCallback callback = new UploadCallback(buffer.size());
                                byte data[] = buffer.toByteArray();
                                // Kept so a failed upload can be resent later with the same
                                // params, bytes and callback.
                                lastUpload = new JsonUtils(map, data, callback);
                                restClient.uploadScreenshot(map, data, callback);
                                Log.d("TESTFAIRYSDK", Messages.SCREENSHOT_SENT + activityName);
                            }
                            catch (Throwable err)
                            {
                                Log.e("TESTFAIRYSDK", Messages.SCREENSHOT_UPLOAD_FAILED);
                                // Clearing state releases the in-flight flag so a later tick can
                                // capture again.
                                resetState();
                            }
                        }
                        else
                        {
                            // No activity to name the frame: it is dropped and the flag released.
                            resetState();
                        }
                    }
                }
            }
        };

        viewCollector.setHideInputs(config.shouldHideInputs());

        // A dedicated thread runs captureTask, so scaling, compression and the upload call stay
        // off the UI thread.
        HandlerThread handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void ignoreView(View view)
    {
        ignoreId(Integer.valueOf(view.getId()));
    }

    public static void ignoreId(Integer id)
    {
        ignoredIds.add(id);
    }

    public final void run()
    {
        if(restClient == null)
            Log.d("TESTFAIRYSDK", "restClient is not set!!");
        else if(!paused)
        {
            // While offline this reports an error on every tick and captures nothing.
            if(config.isConnectionRequired() && !NetworkUtils.isConnected())
            {
                listener.onError();
                return;
            }

            if(EventHub.isBusy())
                return;

            if(!session.isSessionActive())
                return;

            Activity activity;
            View views[] = WindowManagerViews.getViews();
            if(views == null || views.length == 0)
                return;

            activity = ViewTree.findActivity(views);
            if(activity == null)
                return;
            WindowCallbackWrapper.install(views, eventSender, config);

            final List viewList = Arrays.asList(views);
            // ThreadControl.update above still runs while an upload is in flight; only capture is
            // gated.
            if(uploading)
                return;
            long lastCapturedFromNow = System.currentTimeMillis() - lastCaptureTime;
            // The interval counts from the last finished, dropped or failed capture, not from the
            // last timer tick.
            if(lastCapturedFromNow < config.getScreenshotInterval())
                return;
            // A pending retry resends the stored request instead of capturing a new screen. This
            // path keeps being taken until success or an exception calls resetState.
            if(retrying && lastUpload != null)
            {
                uploading = true;
                JsonUtils lastScreenshot = lastUpload;
                try
                {
                    Log.d("TESTFAIRYSDK", "Resending previous screenshot");
                    restClient.uploadScreenshot(lastScreenshot.values, lastScreenshot.data, lastScreenshot.callback);
                }
                catch (Throwable helperErr)
                {
                    Log.e("TESTFAIRYSDK", Messages.SCREENSHOT_UPLOAD_FAILED);
                    resetState();
                }
            } else
            {
                // Set before posting so later ticks return early until the capture result or an
                // error clears it.
                uploading = true;
                activity.runOnUiThread(new Runnable() {

                    public void run()
                    {
                        long captureStart = System.currentTimeMillis();
                        View decor = activity.getWindow().getDecorView();
                        List visibleViews = new ArrayList(viewList);
                        // Only root views stacked after the decor view are passed along. If the
                        // decor is not in the list, indexOf returns -1 and the sublist starts at
                        // 0, covering every root.
                        int decorIndex = visibleViews.indexOf(decor);
                        visibleViews = visibleViews.subList(decorIndex + 1, viewList.size());
                        viewCollector.capture(decor, ignoredIds, visibleViews);
                        long captureTime = System.currentTimeMillis() - captureStart;
                        if(captureTime >= 100)
                            Log.d("TESTFAIRYSDK", (new StringBuilder("Screen capture took ")).append(captureTime).append(" ms on UI thread").toString());
                    }
                });
                return;
            }
        }
    }

    private void resend(JsonUtils request)
    {
        try
        {
            Log.d("TESTFAIRYSDK", "Resending previous screenshot");
            restClient.uploadScreenshot(request.values, request.data, request.callback);
        }
        catch (Throwable throwable)
        {
            Log.e("TESTFAIRYSDK", Messages.SCREENSHOT_UPLOAD_FAILED);
            resetState();
        }
    }

    /**
     * Clears uploading so run() can proceed, and stamps the time so the resend waits one
     * screenshot interval.
     */
    private void beginRetry()
    {
        retrying = true;
        uploading = false;
        lastCaptureTime = System.currentTimeMillis();
    }


    /**
     * Also stamps the time, so even after a success the next capture waits a full interval.
     */
    final void resetState()
    {
        retrying = false;
        lastUpload = null;
        pendingBitmap = null;
        uploading = false;
        lastCaptureTime = System.currentTimeMillis();
    }

    public final void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    /**
     * Stores the bitmap and queues captureTask on the handler thread; a newer bitmap offered
     * before it runs replaces this one.
     */
    public final void offerBitmap(Bitmap bitmap)
    {
        pendingBitmap = bitmap;
        handler.post(captureTask);
    }

    public interface ScreenshotListener
    {
        void onSent(int dataSize);
        void onError();
    }

    final class UploadCallback extends ResponseCallback
    {

        private int dataSize;

        public UploadCallback(int dataSize)
        {
            this.dataSize = dataSize;
        }

        @Override
        public final void onFailure(Throwable throwable, String response)
        {
            super.onFailure(throwable, response);
            Log.d("TESTFAIRYSDK", new StringBuilder("Failed to send screenshot # ").append(sequence).append(", Message: ").append(throwable.getMessage()).toString());
            listener.onError();
            // Retry state makes the next eligible tick resend lastUpload rather than capture.
            beginRetry();
        }

        @Override
        public final void onSuccess(String response)
        {
            super.onSuccess(response);
            listener.onSent(dataSize);
            // Success ends any retry and drops the stored request.
            resetState();
        }


    }
}
