/*
 * Loads build settings from a one-line JSON asset and merges them with values persisted in shared
 * preferences. Construction parses project, build, tester, secret and endpoint. It prefers cached
 * options saved for the same build id, and falls back to stored tester credentials when the
 * asset's tester is zero. The save methods write back to preferences. A pair of methods stores and
 * consumes a previous session token, and reportSessionEnd sends an end time for a given token.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session settings parsed from the bundled lanviza_session.json asset, with the tester identity
 * and options cached in shared preferences.
 */
public final class SessionConfig {

	private static final String SESSION_FILE_NAME = "lanviza_session.json";
	private static String PREFERENCES_NAME = "lanviza.preferences";
	/**
	 * Because this is static, every instance and the static getters share one tester id, and the
	 * constructor and saveTester overwrite it.
	 */
	private static int testerId;

	private final String serverEndpoint;
	private final String endpointUrl;
	private final String json;
	private final int projectId;
	private final int buildId;
	private final SharedPreferences prefs;

	private String options;
	private String secret;

	public static SessionConfig load(Context context, String endpointUrl) {

		BufferedReader stream = null;
		try {
			stream = new BufferedReader(new InputStreamReader(context.getAssets().open(SESSION_FILE_NAME)));
			// Only the first line is read, so the JSON must sit on a single line.
			String json = stream.readLine();
			stream.close();
			return new SessionConfig(context, json, endpointUrl);

		} catch (Throwable t) {
			// IO and JSON errors are rethrown unchecked, so load declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}

	public SessionConfig(Context application, String json, String endpointUrl) throws JSONException {

		this.prefs = application.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, 0);
		this.json = json;

		JSONObject object = new JSONObject(json);

		this.projectId = object.optInt("project", -1);
		this.buildId = object.optInt("build", -1);
		// optInt gives -1 when the key is absent, so the preference fallback below runs only for
		// an explicit 0.
		this.testerId = object.optInt("tester", -1);
		this.secret = object.optString("secret", "");
		this.serverEndpoint = object.optString("serverEndpoint", "");
		this.endpointUrl = endpointUrl;

		// Example: stored buildId 12 with asset build 12 uses the cached options; asset build 13
		// makes this null, and the asset's options are used.
		this.options = getBuildOptions();

		if (this.options == null) {
			this.options = object.optString("options", "");
		}

		if (testerId == 0) {
			testerId = prefs.getInt("testerId", 0);
			secret = prefs.getString("secret", secret);
		}
	}

	private String getBuildOptions() {
		int lastUsedBuildId = prefs.getInt("buildId", -1);
		// The -1 check skips preferences that were never written, since -1 is the default read
		// above.
		if (lastUsedBuildId != -1 && lastUsedBuildId == buildId) {
			return prefs.getString("options", null);
		}
		return null;
	}

	public final void saveTester(int testerId, String secret) {

		SharedPreferences.Editor editor = prefs.edit();
		// The in-memory secret and the shared static id are updated before the values are
		// persisted.
		this.testerId = testerId;
		this.secret = secret;

		editor.putInt("testerId", testerId);
		editor.putString("secret", secret);
		editor.commit();
	}

	public final void setTester(int testerId, String secret) {
		saveTester(testerId, secret);
	}

	public final void setCredentials(int testerId, String secret) {
		saveTester(testerId, secret);
	}

	public final void setOptions(String options) {
		saveOptions(options);
	}

	public final void saveOptions(String options) {

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("options", options);
		// Storing the build id with the options lets getBuildOptions drop them after a build
		// change. The options field itself is not updated, so getOptions returns the old value
		// until a new instance is built.
		edit.putInt("buildId", buildId);
		edit.commit();
	}

	public final String getOptions() {
		return options;
	}

	public final boolean hasOption(String flag) {

		// Matching is exact on comma-separated tokens with no trimming: for options "a, b",
		// hasOption("b") is false because the token is " b".
		String[] split = options.split(",");
		if (split != null) {
			for (String s : split) {
				if (s.equals(flag)) {
					return true;
				}
			}
		}
		return false;
	}


	public final boolean isFlagSet(String flag) {
		return hasOption(flag);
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

	public final String getServerUrl() {
		return serverEndpoint;
	}

	public final String getAppToken() {
		return secret;
	}

	public final String getEndpointUrl() {
		return endpointUrl;
	}

	@Override
	public final String toString() {
		// Returns the raw asset JSON, or "[]" when it is null.
		return json != null ? json : "[]";
	}

	private SharedPreferences getPrefs() {
		return prefs;
	}

	public static int loadTesterId(Context context) {
		// Preferences are read only while the static id is still 0, so a value set by a
		// constructor or saveTester takes precedence.
		if (testerId == 0) {
			SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, 0);
			testerId = prefs.getInt("testerId", 0);
		}
		return testerId;
	}

	public final void reportSessionEnd(String sessionToken) {
		ApiClient client = new ApiClient(endpointUrl);
		RequestParams parameters = new RequestParams();
		parameters.put("sessionToken", sessionToken);
		// The end time is wall-clock epoch milliseconds at the moment of the call.
		parameters.put("endTime", String.valueOf(System.currentTimeMillis()));
		client.endSession(parameters, new ResponseCallback());
	}

	public final String popPreviousSessionToken() {
		// The token is read and then removed, so a second call returns null until
		// savePreviousSessionToken stores another.
		String previousSession = getPrefs().getString("previousSessionToken", null);
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.remove("previousSessionToken");
		edit.commit();
		return previousSession;
	}

	public final void savePreviousSessionToken(String sessionToken) {
		SharedPreferences.Editor edit = getPrefs().edit();
		edit.putString("previousSessionToken", sessionToken);
		edit.commit();
	}

	/** rethrows the given throwable without declaring checked exceptions */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
