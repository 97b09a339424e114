/*
 * Keeps crash reports as JSON files under a storage directory and uploads them through an
 * ApiClient as session data. report turns a Throwable into a timestamp, message and stackTrace
 * object, then writes it with its session token to a file carrying the lanviza-stacktrace prefix
 * before uploading it. sendStoredReports later lists files with that prefix and uploads each one
 * again. The storage directory and uploader are fixed at construction. The remaining static
 * methods are separate string helpers for comma joining, URL encoding and decoding, hex formatting
 * and email checks.
 */
package com.lanviza.crash;

import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.lanviza.screenshot.ScreenshotSink;
import com.lanviza.screenshot.WillNotDrawRestorer;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportStore {

    private com.lanviza.api.ApiClient uploader;
    private String storageDir;

    public CrashReportStore(com.lanviza.api.ApiClient uploader, String storageDir) {
        this.uploader = uploader;
        this.storageDir = storageDir;
    }

    /**
     * Leaves uploader and storageDir null, so sendStoredReports returns at once and report neither
     * saves nor sends.
     */
    public CrashReportStore() {
    }

    /**
     * Sends the stored reports, as sendStoredReports does.
     */
    public final void install() {
        sendStoredReports();
    }

    public final void sendStoredReports() {
        // A null result covers a null storageDir, a directory with no matching files, and a
        // failure while listing.
        String[] files = listStoredTraces();
        if (files == null) {
            return;
        }

        for (final String fileName : files) {
            final String fullPath = storageDir + "/" + fileName;
            // Each file has its own try, so one bad file is logged and the rest are still sent.
            try {
                Log.v("TESTFAIRYSDK", "Sending " + fullPath);

                File stackFile = new File(fullPath);
                String stackData = ScreenshotSink.readFileAsString(stackFile);

                Log.v("TESTFAIRYSDK", "Read this from file: '" + stackData + "'");

                JSONObject storedData = new JSONObject(stackData);
                if (!storedData.has("sessionToken")) {
                    Log.v("TESTFAIRYSDK", "NO SESSION TOKEN IN " + fullPath);
                    continue;
                }

                Log.v("TESTFAIRYSDK", "Sending crash report with sessionToken " + storedData.getString("sessionToken"));
                // The stored data is sent under the token saved alongside it, with a callback that
                // holds the file.
                uploader.sendSessionData(storedData.getString("data"), storedData.getString("sessionToken"), new StoredCrashCallback(this, stackFile));
            } catch (Exception ee) {
                logError("Could not read stack trace data from " + fullPath, ee);
            }
        }
    }

    private String[] listStoredTraces() {
        Log.v("TESTFAIRYSDK", "Absolute path: " + storageDir);
        if (null == storageDir) {
            return null;
        }
        try {
            File directory = new File(storageDir + "/");

            PrefixFileFilter filter = new PrefixFileFilter("lanviza-stacktrace");
            // File.list returns null if the path is not a readable directory, and that case falls
            // through to return null.
            String[] files = directory.list(filter);
            if (null != files && files.length > 0) {
                Log.v("TESTFAIRYSDK", "Found " + files.length + " traces");
                return files;
            }
            Log.v("TESTFAIRYSDK", "No previous stack traces found");
        } catch (Exception e) {
            logError("Can't send old exceptions", e);
        }
        return null;
    }

    /**
     * The file is written before the upload starts, so the report stays on disk if the upload
     * never completes. Once the upload succeeds, its callback deletes the file.
     */
    public final void report(String sessionToken, Throwable throwable) {
        try {
            // The message field is only the first line of the formatted trace, while stackTrace
            // holds all of it.
            String stackTrace = WillNotDrawRestorer.throwableToString(throwable);
            String cause = WillNotDrawRestorer.firstLine(stackTrace);

            JSONObject data = new JSONObject();
            // Seconds since the epoch, so 1700000000123 ms is stored as 1700000000.
            data.put("timestamp", System.currentTimeMillis() / 1000L);
            data.put("message", cause);
            data.put("stackTrace", stackTrace);

            // Null when storageDir is null, and the upload then receives a null callback.
            File stackTraceFile = saveCrashToFile(sessionToken, data);

            Log.i("TESTFAIRYSDK", "Sending crash " + data.toString());
            // Without an uploader, the report is only saved to disk.
            if (uploader != null) {
                uploader.sendSessionData(data.toString(), sessionToken, stackTraceFile == null ? null : new StoredCrashCallback(this, stackTraceFile));
            }

        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Ouch! JSON Exception", e);
        }
    }

    private File saveCrashToFile(String sessionToken, JSONObject data) throws JSONException {
        if (null == storageDir) {
            return null;
        }

        // The name is lanviza-stacktrace.<token>.<millis>, e.g.
        // lanviza-stacktrace.abc.1700000000000. The prefix is what listStoredTraces filters on.
        File stackTraceFile = new File(storageDir + "/lanviza-stacktrace" + "." + sessionToken + "." + System.currentTimeMillis());
        // The file holds the token and the data object together, which is the layout
        // sendStoredReports reads back.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionToken", sessionToken);
        jsonObject.put("data", data);
        String data2 = jsonObject.toString();
        ScreenshotSink.tryWriteFile(stackTraceFile, data2.getBytes());
        Log.i("TESTFAIRYSDK", "Saved stack trace to " + stackTraceFile.getAbsolutePath());
        return stackTraceFile;
    }

    private static void logVerbose(String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    private static void logError(String msg, Throwable e) {
        Log.e("TESTFAIRYSDK", msg, e);
    }

    static void logVerboseMessage(String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    /**
     * Joins with commas and no spaces: [a, b, c] gives "a,b,c", and an empty list gives "". Each
     * element is cast to String, so a non-String element throws ClassCastException.
     */
    public static String joinWithCommas(List list) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : (List<String>) list) {
            if (!first) {
                builder.append(',');
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }

    /**
     * Joins the array the same way as joinWithCommas, so {"x","y"} gives "x,y".
     */
    private static String joinArray(String[] values) {
        List<String> list = Arrays.asList(values);
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : list) {
            if (!first) {
                builder.append(',');
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }

    /**
     * Returns null instead of throwing when encoding fails.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * For example, "a\x41b" becomes "a%41b" and then decodes to "aAb". URLDecoder also turns '+'
     * into a space, and if decoding throws, for instance on a malformed % sequence, the input is
     * returned unchanged.
     */
    public static String decodeHexEscapes(String value) {
        try {
            // turns \xNN escapes into %NN before URL-decoding
            return URLDecoder.decode(value.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 256 forces three hex digits with a leading 1, and substring(1) drops that 1
            // to leave two zero-padded digits. For example, 0x0A gives 266, then "10a", then "0a",
            // and byte -1 gives 511, then "1ff", then "ff".
            buffer.append(Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1));
        }
        return buffer.toString();
    }

    /**
     * Works like joinWithCommas but appends each element as an Object, so any element type is
     * accepted and null becomes "null".
     */
    private static String joinListItems(List list) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : list) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Null or empty input returns false before the pattern is tried; otherwise the whole value
     * must match Android's email pattern.
     */
    public static boolean isValidEmail(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

}
