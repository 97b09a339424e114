/*
 * load reads the first line of the bundled JSON asset and builds a store from it. The constructor
 * takes ids, secret and endpoint from the JSON, prefers options saved for the same build, and
 * restores a saved tester id and secret when the JSON tester is 0; the static tester id is shared
 * by all stores and loadTesterId.
 */
package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Loads and parses the session configuration (lanviza_session.json)
 * and persists tester and options data in the shared preferences.
 */

public final class SessionStore {

	private static final String SESSION_FILE_NAME = "lanviza_session.json";
	private static final String PREFS_NAME = "lanviza.preferences";
    private final SharedPreferences prefs;
    private final String sessionJson;
    private final int projectId;
    private final int buildId;
    /**
     * Static: each constructor overwrites it for the whole process, and loadTesterId reads
     * preferences only while it is 0.
     */
    private static int testerId;

    private String secret;
    private final String serverEndpoint;
    private String options;
    private final String apiKey;

    @SneakyThrows
    public static SessionStore load(Context context, String apiKey) {
        InputStream is;
        BufferedReader reader;
        String line;

        is = context.getAssets().open(SESSION_FILE_NAME);
        reader = new BufferedReader(new InputStreamReader(is));
        // Only the first line is read, so the JSON must sit on one line; @SneakyThrows rethrows
        // I/O errors unchecked.
        line = reader.readLine();
        reader.close();

        return new SessionStore(context, line, apiKey);
    }

    @SneakyThrows
    public SessionStore(Context appContext, String sessionJson, String apiKey) {
        this.prefs = appContext.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.sessionJson = sessionJson;

        // Extract core params
        JSONObject json = new JSONObject(sessionJson);
        // Absent keys give -1 for the ids and empty strings for secret and endpoint.
        this.projectId = json.optInt("projectId",-1);
        this.buildId = json.optInt("buildId",-1);
        this.testerId = json.optInt("tester",-1);
        this.secret = json.optString("secret","");
        this.serverEndpoint = json.optString("serverEndpoint", "");
        this.apiKey = apiKey;

        // Load options saved for this build if available
        this.options = loadSavedOptions();
        // A null result means no options were saved for this build, so the JSON's options, or an
        // empty string, apply.
        if (this.options==null) {
            this.options = json.optString("options", "");
        }

        // Only an explicit tester of 0 triggers the restore, since an absent key leaves -1; e.g.
        // JSON tester 0 with saved testerId 42 yields 42, and a missing saved secret keeps the
        // JSON one.
        if (this.testerId == 0) {

            // load saved testerId and secret
            SharedPreferences prefs = getPrefs();

            this.testerId = prefs.getInt("testerId", 0);
            this.secret = prefs.getString("secret", this.secret);
        }
    }
    
    private String loadSavedOptions() {
    	SharedPreferences prefs = getPrefs();
    	
    	int storedBuildId = prefs.getInt("buildId", -1);
    	
    	// Saved options count only for the build that saved them: stored 7 with current 8 returns
    	// null.
    	if (storedBuildId == -1 || storedBuildId != this.buildId) {
    		// no match
    		return null;
    	}
    	
    	return prefs.getString("options", null);
    }

    /**
     * Writes preferences only and commits synchronously; this instance's fields and the static
     * tester id keep their values.
     */
    public final void saveTester(int testerId, String secret) {
        Editor editor = getPrefs().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public final void saveOptions(String optionsString) {
        Editor editor = getPrefs().edit();
        editor.putString("options", optionsString);
        // The build id is saved with the options so loadSavedOptions can reject them after a build
        // change.
        editor.putInt("buildId", this.buildId);
        editor.commit();
    }

    ///////////////////////////////
    //           GETTERS         //
    ///////////////////////////////

    public final String getOptions() {
        return this.options;
    }
    
    public final boolean hasOption(String name) {
        
        // Splits on commas and matches exactly without trimming: options a,b contain b, but a, b
        // does not.
        String[] options = this.options.split(",");
        
        if (options == null) { 
        	return false;
        }
        
        for (String element : options) {
        	if (element.equals(name)) {
        		return true;
        	}
        }
        
        return false;
    }

    public final int getProjectId() {
        return this.projectId;
    }

    public final int getBuildId() {
        return this.buildId;
    }

    public static int getTesterId() {
        return testerId;
    }

    public final String getSecret() {
        return this.secret;
    }

    public final String getServerEndpoint() {
        return this.serverEndpoint;
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    @Override
	public final String toString() {
        if (this.sessionJson != null) {
            return this.sessionJson;
        }

        return "[]";

    }

    private SharedPreferences getPrefs() {
        return this.prefs;
    }

    public static int loadTesterId(Context appContext) {
        // Preferences are read only while the static id is 0; any other value, including -1 from a
        // JSON without tester, is returned as is.
        if (testerId == 0) {
            SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            testerId = prefs.getInt("testerId", 0);
        }

        return testerId;
    }
}
