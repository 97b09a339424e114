/*
 * Builds request URLs and bodies for one server base address and hands each call to a new
 * HttpRequestSender, passing the caller's ResponseCallback through. Most send methods only pick a
 * method name from ResourceStrings and go through sendRequest, which puts it in the query string
 * as ?method= and issues a GET. post and sendPing instead add method to the parameters and POST to
 * the bare base address. Event uploads gzip their text into a raw entity and fall back to a GET if
 * that throws, while image uploads send raw bytes as a JPEG entity.
 */
package com.lanviza.api;

import com.lanviza.DeviceInfo;
import com.lanviza.ResourceStrings;
import com.lanviza.http.HttpRequestSender;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.util.PackageUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public class ApiClient {

    private static final String BUILD_KEY = "build";
    private static final String SESSION_TOKEN_KEY = "sessionToken";
    private static final String DATA_KEY = "data";

    private static int primaryCode = 101, secondaryCode = 100, tertiaryCode = 119;

    private static int quaternaryCode = 2;

    /**
     * Public and read at call time, so changing it redirects later requests; the no-argument
     * constructor leaves it null, and Java string concatenation then makes every URL start with
     * "null".
     */
    public String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ApiClient() {
    }

    /**
     * Expects width*height luma bytes followed by interleaved chroma, one V byte then one U byte
     * per pair of columns, with each chroma row shared by two luma rows. For even width, argb
     * needs at least width*height entries and yuv at least frameSize plus ((height+1)/2)*width
     * bytes.
     */
    public static void yuvToArgb(int[] argb, byte[] yuv, int width, int height) {

        int frameSize = width * height;

        int yp = 0;
        int y1192, r,g,b;
        int y;
        int u = 0, v = 0;

        for (int j = 0; j < height; j++) {

            // Rows 0 and 1 both start at frameSize, rows 2 and 3 at frameSize+width, and so on,
            // which is how two luma rows share one chroma row.
            int uvStart = frameSize + (j >> 1) * width;

            for (int i = 0; i < width; i++) {
                // Luma is offset by 16 and floored at 0, so every byte from 0 to 16 gives black.
                y = (0xff & ((int) yuv[yp])) - 16;
                if (y < 0) y = 0;

                // Only even columns read a new V,U pair; odd columns reuse the pair from the
                // column before, which is why u and v are declared outside the loops.
                if ((i & 1) == 0) {
                    v = (0xff & yuv[uvStart++]) - 128;
                    u = (0xff & yuv[uvStart++]) - 128;
                }

                // The coefficients are fixed point with scale 1024, as the shifts by 10 below
                // show. Example: luma 235 with both chroma bytes 128 gives y=219, y1192=261048 and
                // r=g=b=261048, which the packing turns into 254 in each channel.
                y1192 = 1192 * y;

                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                // 262143 is 2^18-1, so after clamping each channel fits in 18 bits and its top 8
                // bits land in exactly one output byte without spilling into a neighbour.
                if (r < 0) r = 0; else if (r > 262143) r = 262143;
                if (g < 0) g = 0; else if (g > 262143) g = 262143;
                if (b < 0) b = 0; else if (b > 262143) b = 262143;

                // r<<6, g>>2 and b>>10 move bits 10..17 of each channel into bits 16..23, 8..15
                // and 0..7; alpha is always 0xff, so every pixel is opaque.
                argb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

                ++yp;
            }
        }
    }

    private String buildMethodUrl(String method) {
        final String url = baseUrl + "?method=" + method;
        return url;
    }

    /**
     * Values are joined as given, so build and sessionToken must already be valid query text;
     * method m, build b and token t give baseUrl?method=m&build=b&sessionToken=t.
     */
    private String buildSessionUrl(String method, String build, String sessionToken) {
        String url = baseUrl
                + "?method=" + method
                + "&" + BUILD_KEY
                + "=" + build
                + "&" + SESSION_TOKEN_KEY
                + "=" + sessionToken;
        return url;

    }

    public final void sendRequest(String method, RequestParams params, ResponseCallback callback) {
        sendRequestWithTimeout(method, params, callback, null);
    }

    /**
     * A null timeout leaves the sender's own default in place; sendRequest passes null and
     * sendWithTimeout passes 30000.
     */
    private void sendRequestWithTimeout(String method, RequestParams params, ResponseCallback callback, Integer timeout) {

        final String url = buildMethodUrl(method);

        HttpRequestSender sender = new HttpRequestSender();

        if (timeout != null) {
            sender.setTimeout(timeout);
        }

        sender.get(url, params, callback);
    }

    private static void postEntity(String url, HttpEntity entity, ResponseCallback callback) {
        HttpRequestSender sender = new HttpRequestSender();
        sender.postEntity(null, url, entity, "application/json", callback);
    }

    /**
     * Adds method to the caller's own params object, so it travels as a parameter instead of in
     * the URL, and the POST goes to the bare baseUrl.
     */
    public final void post(String method, RequestParams params, ResponseCallback callback) {
        params.put("method", method);
        HttpRequestSender sender = new HttpRequestSender();
        sender.post(baseUrl, params, callback);
    }

    public final void sendWithTimeout(RequestParams params, ResponseCallback callback) {
        // The start-session request; startSession, createSession and post(params, callback) all
        // end here with the same 30000 timeout.
        sendRequestWithTimeout(ResourceStrings.METHOD_START_SESSION, params, callback, 30000);
    }

    public final void sendDefault(RequestParams params, ResponseCallback callback) {
        // Resume-session request with the default timeout; resumeSession and
        // BackgroundUploader.sendFile both use it.
        sendRequest(ResourceStrings.METHOD_RESUME_SESSION, params, callback);
    }

    /**
     * Posts the data gzipped; falls back to plain request parameters if compressing or posting fails.
     */
    public final void uploadCompressed(String build, String token, String data, ResponseCallback callback) {

        byte[] compressed = null;
        String url = buildSessionUrl(ResourceStrings.METHOD_UPLOAD_EVENTS, build, token);
        ByteArrayEntity entity;

        // Any Throwable raised here, such as a null data making getBytes throw, selects the
        // fallback below.
        try {
            byte[] dataAsBytes = data.getBytes("UTF-8");
            compressed = gzip(dataAsBytes);
            entity = new ByteArrayEntity(compressed);
            HttpRequestSender sender = new HttpRequestSender();
            sender.postEntity(null, url, entity, "application/json", callback);
        } catch (Throwable e) {
            // The fallback sends the same build, sessionToken and uncompressed data as GET
            // parameters to the same upload method, with no request body.
            RequestParams params = new RequestParams();
            params.put("build", build);
            params.put("sessionToken", token);
            params.put("data", data);
            sendRequest(ResourceStrings.METHOD_UPLOAD_EVENTS, params, callback);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length);
        final GZIPOutputStream sink = new GZIPOutputStream(output);
        sink.write(data);
        // close() must run before toByteArray, because it finishes the deflate stream and writes
        // the gzip trailer; reading the buffer earlier would give an incomplete archive.
        sink.close();
        byte[] compressed = output.toByteArray();
        output.close();
        return compressed;
    }

    public final void sendCheckpoint(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_CHECKPOINT, params, callback);
    }

    public final void sendFireAndForget(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_FIRE_AND_FORGET, params, null);
    }

    /**
     * Unlike uploadCompressed, sends only sessionToken and data, uncompressed and without a build
     * value, to the checkpoint method.
     */
    public final void sendSessionData(String data, String token, ResponseCallback callback) {
        RequestParams params = new RequestParams();
        params.put(SESSION_TOKEN_KEY, token);
        params.put(DATA_KEY, data);
        sendCheckpoint(params, callback);
    }

    private void sendEvent(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_UPLOAD_IMAGE, params, callback);
    }

    /**
     * Each map entry is appended as &key=value in the map's iteration order, without encoding, and
     * keys and values must be Strings or the casts throw ClassCastException. Example: method X and
     * a map {s=1} give baseUrl?method=X&s=1.
     */
    public final void uploadImage(Map params, byte[] imageData, ResponseCallback callback) {

        ByteArrayEntity entity = null;
        final StringBuilder url = new StringBuilder();

        url.append(buildMethodUrl(ResourceStrings.METHOD_UPLOAD_IMAGE));

        entity = new ByteArrayEntity(imageData);

        Iterator it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            url.append('&');
            url.append(key);
            url.append('=');
            url.append((String) params.get(key));
        }

        HttpRequestSender sender = new HttpRequestSender();
        sender.postEntity(null, url.toString(), entity, "image/jpeg", callback);
    }

    public final void sendUserData(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_USER_DATA, params, callback);
    }

    public final void sendDeviceInfo(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_DEVICE_INFO, params, callback);
    }

    public final void sendFeedback(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_FEEDBACK, params, callback);
    }

    public final void sendLogs(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_LOGS, params, callback);
    }

    public final void sendScreen(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_SCREEN, params, callback);
    }

    public final void sendTouches(RequestParams params, ResponseCallback callback) {
        sendRequest(ResourceStrings.METHOD_TOUCHES, params, callback);
    }

    /**
     * Same POST path as post(method, ...), with the ping method fixed; endSession routes here, and
     * the caller's params gain a method entry.
     */
    public final void sendPing(RequestParams params, ResponseCallback callback) {
        String method = ResourceStrings.METHOD_PING;
        params.put("method", method);
        HttpRequestSender sender = new HttpRequestSender();
        sender.post(baseUrl, params, callback);
    }

    // The names below are the ones other parts call this client by.

    public static ApiClient create(String baseUrl) {
        return new ApiClient(baseUrl);
    }

    public final void post(RequestParams params, ResponseCallback callback) {
        sendWithTimeout(params, callback);
    }

    public final void startSession(RequestParams params, ResponseCallback callback) {
        sendWithTimeout(params, callback);
    }

    public final void createSession(RequestParams params, ResponseCallback callback) {
        sendWithTimeout(params, callback);
    }

    public final void resumeSession(RequestParams params, ResponseCallback callback) {
        sendDefault(params, callback);
    }

    public final void endSession(RequestParams params, ResponseCallback callback) {
        // Ends a session by POSTing the ping method, not with a query-string GET like the other
        // session calls.
        sendPing(params, callback);
    }

    public final void sendEvents(String build, String token, String data, ResponseCallback callback) {
        // sendEvents and postEvents are the same call, both reaching the gzip upload with its GET
        // fallback.
        uploadCompressed(build, token, data, callback);
    }

    public final void postEvents(String build, String token, String data, ResponseCallback callback) {
        uploadCompressed(build, token, data, callback);
    }

    public final void sendSessionData(RequestParams params, ResponseCallback callback) {
        sendCheckpoint(params, callback);
    }

    public final void sendCrashReport(RequestParams params, ResponseCallback callback) {
        // Crash reports and session data share the checkpoint method, so the server tells them
        // apart only by their parameters.
        sendCheckpoint(params, callback);
    }

    public final void postFeedback(RequestParams params, ResponseCallback callback) {
        sendFeedback(params, callback);
    }

    public final void postUserData(RequestParams params, ResponseCallback callback) {
        sendUserData(params, callback);
    }

    public final void send(RequestParams params, ResponseCallback callback) {
        sendDeviceInfo(params, callback);
    }

    public final void uploadScreenshot(Map params, byte[] imageData, ResponseCallback callback) {
        uploadImage(params, imageData, callback);
    }

    public final void sendScreenshot(Map params, byte[] imageData, ResponseCallback callback) {
        uploadImage(params, imageData, callback);
    }

    /**
     * getBundleVersion and getVersionCode return the same lookup, as do getBundleShortVersion and
     * getVersionName.
     */
    public static int getBundleVersion(Context context) {
        return PackageUtils.getVersionCode(context);
    }

    public static String getBundleShortVersion(Context context) {
        return PackageUtils.getVersionName(context);
    }

    public static String getBundleDisplayName(ActivityManager activityManager, PackageManager packageManager) {
        return PackageUtils.getTopAppLabel(activityManager, packageManager);
    }

    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    public static int getVersionCode(Context context) {
        return PackageUtils.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return PackageUtils.getVersionName(context);
    }

    public static Drawable getAppIcon(Context context) {
        return PackageUtils.getAppIcon(context);
    }

    public static List getActivityNames(Context context) {
        return PackageUtils.getActivityNames(context);
    }

    public static List getPermissionNames(Context context) {
        return PackageUtils.getRequestedPermissions(context);
    }
}
