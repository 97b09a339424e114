package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionConfig2
 *
 * Reads lanviza_session.json and return the configuration object
 */
public final class SessionConfig2 {

    private static String PREFS_NAME = "lanviza.preferences";

    private static final String CONFIG_ASSET_NAME = "lanviza_session.json";

    /**
     * Static, so the tester id is shared by all instances and overwritten by every constructor and
     * by saveTester.
     */
    private static int testerId = 0;
    private final int projectId;
    private final int buildId;
    private final String serverEndpoint;
    private final String sessionUrl;
    private final String rawJson;
    private String secret;
    // Options are ',' separated string with flags
    private String options = null;
    private final SharedPreferences preferences;

    /**
     * Only the first line of the asset is parsed, so the JSON must fit on a single line.
     */
    public static SessionConfig2 load(Context context, String sessionUrl) throws IOException, JSONException {
        InputStream is = context.getAssets().open(CONFIG_ASSET_NAME);
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        String firstLine = r.readLine();
        r.close();
        return new SessionConfig2(context, firstLine, sessionUrl);
    }

    public SessionConfig2(Context context, String rawJsonString, String sessionUrl) throws JSONException {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        rawJson = rawJsonString;
        JSONObject json = new JSONObject(rawJsonString);

        // Missing ids default to -1.
        projectId = json.optInt("projectId", -1);
        buildId = json.optInt("buildId", -1);
        testerId = json.optInt("tester", -1);
        secret = json.optString("secret", "");
        serverEndpoint = json.optString("serverEndpoint", "");
        this.sessionUrl = sessionUrl;

        // Runs after buildId is set because stored options are matched against it; options saved
        // for this build win over the asset's options.
        options = getStoredOptions();
        if (options == null) {
            options = json.optString("options", "");
        }

        // A tester of 0 in the JSON means the id and secret saved by saveTester are used; a
        // missing tester gives -1 and skips this.
        if (testerId == 0) {
            testerId = preferences.getInt("testerId", 0);
            secret = preferences.getString("secret", secret);
        }
    }

    private String getStoredOptions() {
        final SharedPreferences preferences = getPreferences();
        int oldBuildId = preferences.getInt("buildId", -1);
        // -1 is the default when nothing was saved, so an unsaved build never matches.
        if (oldBuildId != -1 && oldBuildId == buildId){
            return preferences.getString("options", null);
        }
        return null;
    }

    /**
     * Updates the static tester id and this secret, then persists both; commit writes
     * synchronously.
     */
    public final void saveTester(int id, String secret) {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        testerId = id;
        this.secret = secret;
        editor.putInt("testerId", id);
        editor.putString("secret", secret);
        editor.commit();
    }

    /**
     * Stores the options together with the current build id, so getStoredOptions reuses them only
     * for the same build. The in-memory options are left unchanged.
     */
    public final void saveOptions(String options) {
        final SharedPreferences preferences = getPreferences();
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("options", options);
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public final String getOptions() {
        return options;
    }

    /**
     * Exact match against comma-separated flags; e.g. options "a,b" have "b" but neither " b" nor
     * "a,b".
     */
    public final boolean hasOption(String subject) {
        String[] parts;

        if ((parts = this.options.split(",")) != null) {
            for (int i = 0, len = parts.length; i < len; ++i) {
                if (parts[i].equals(subject)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int getProjectId() {
        return projectId;
    }

    public final int getBuildId() {
        return buildId;
    }

    public static int getTesterId() {
        return testerId;
    }

    public final String getSecret() {
        return secret;
    }

    public final String getServerEndpoint() {
        return serverEndpoint;
    }

    public final String getSessionUrl() {
        return sessionUrl;
    }

    @Override
    public final String toString() {
        if (rawJson != null) {
            return rawJson;
        } else {
            return "[]";
        }
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Reads the saved id only while the static value is 0; any other cached value, including -1,
     * is returned as it is.
     */
    public static int getStoredTesterId(Context context) {
        if (testerId == 0) {
            SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            testerId = preferences.getInt("testerId", 0);
        }
        return testerId;
    }

    public final void sendSessionEnd(String token) {
        ApiClient client = new ApiClient(sessionUrl);
        RequestParams para = new RequestParams();
        para.put("sessionToken", token);
        // The end time is sent as wall-clock milliseconds in string form.
        para.put("endTime", String.valueOf(System.currentTimeMillis()));
        ResponseCallback callback = new ResponseCallback();
        client.sendPing(para, callback);
    }

    /**
     * Reading and removing together make the token one-shot: a second call returns null until
     * savePreviousSessionToken runs again.
     */
    public final String takePreviousSessionToken() {
        final SharedPreferences prefs = getPreferences();
        final String token = prefs.getString("previousSessionToken", null);
        final SharedPreferences prefs2 = getPreferences();
        SharedPreferences.Editor editor = prefs2.edit();
        editor.remove("previousSessionToken");
        editor.commit();
        return token;
    }

    public final void savePreviousSessionToken(String token) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("previousSessionToken", token);
        editor.commit();
    }
}
