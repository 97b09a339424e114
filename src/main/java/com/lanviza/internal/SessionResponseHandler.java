/*
 * Parses the server's JSON reply to a session start and applies it to the shared Bootstrap2. An
 * "ok" status installs options, endpoint, anonymous credentials and the session, wires the event
 * queue to a new ApiClient and starts the session. A "fail" status clears the session, sets an
 * expiry handler by error code, then disables and flushes the queue. Code 119 and transport errors
 * instead switch the queue to offline mode.
 */
package com.lanviza.internal;

import android.accounts.AccountManager;
import android.util.Log;

import com.lanviza.KeyValue;
import com.lanviza.api.ApiClient;
import com.lanviza.expiration.ExpiryDialogInfo;
import com.lanviza.expiration.ExpiredSessionHandler;
import com.lanviza.expiration.ExpiryNoneInfo;
import com.lanviza.expiration.UpgradeInfo;
import com.lanviza.http.ResponseCallback;
import com.lanviza.util.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's response to a session start request.
 */
final class SessionResponseHandler extends ResponseCallback {
	private Bootstrap2 bootstrap;
	
	SessionResponseHandler(final Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}
	
    /**
     * Precedence: an upgradeUrl wins even when a dialog is present, a dialog counts only with
     * title, button and action all set, and anything else gives ExpiryNoneInfo; appName and
     * newVersion are optional.
     */
    private static ExpiredSessionHandler parseExpiration(JSONObject sessionInfo) throws JSONException {
        if (sessionInfo.has("upgradeUrl")) {
            UpgradeInfo upgrade = new UpgradeInfo();
            upgrade.setUpgradeUrl(sessionInfo.getString("upgradeUrl"));
            if (sessionInfo.has("appName")) upgrade.setAppName(sessionInfo.getString("appName"));
            if (sessionInfo.has("newVersion")) upgrade.setNewVersion(sessionInfo.getString("newVersion"));
            return upgrade;
        }

        // look for message info
        if (sessionInfo.has("dialog")) {
            JSONObject dialog = sessionInfo.getJSONObject("dialog");
            if (dialog.has("title") && dialog.has("button") && dialog.has("action")) {
                ExpiryDialogInfo e = new ExpiryDialogInfo();
                e.setTitle(dialog.getString("title"));
                e.setButton(dialog.getString("button"));
                e.setAction(dialog.getString("action"));
                Log.d("TESTFAIRYSDK", "Displaying expiration message: " + e.getTitle() + " with button " + e.getButton());
                return e;
            }
        }
        
        // nothing special
        return new ExpiryNoneInfo();
    }

	@Override
	public final void onMessage(final String message) {
		// Any Throwable, including the JSONException getString throws when status, sessionToken or
		// endpointAddress is missing, is logged and the rest of the handling is skipped.
		try {
			Log.v("TESTFAIRYSDK", "Received response from server");
			JSONObject json = new JSONObject(message);
			String status = json.getString("status");
			if (null != status && status.equals("ok")) {
				final String sessionToken = json.getString("sessionToken");
				
				// set request options
				if (json.has("options")) {
					// The same options string goes both to the shared Bootstrap2 instance and to
					// the session asset.
					Bootstrap2.getInstance().loadOptions(json.getString("options"));
					bootstrap.getSessionAsset().setOptions(json.getString("options"));
				}
				
				// addresses without a scheme default to https
				String endpointAddress = json.getString("endpointAddress");
				if (!endpointAddress.startsWith("http://") && !endpointAddress.startsWith("https://")) {
					endpointAddress = "https://" + endpointAddress + "/services/";
				}
				bootstrap.logInfo("Using " + endpointAddress + " as our endpoint for events");

                // anonymous credentials
                if (bootstrap.testerId == 0 && json.has("credentials")) {
                    // do we have any matching accounts on the device?
                    if (bootstrap.getSessionAsset().hasOption("anonymous") || AccountUtils.getAccounts(bootstrap.accountManager, null).size() <= 0) {
                        // Taken only when no tester id is set yet and either the anonymous option
                        // is on or no accounts are found; the values go both to bootstrap and to
                        // the session asset.
                        JSONObject credentials = json.getJSONObject("credentials");
                        bootstrap.testerId = credentials.getInt("testerId");
                        bootstrap.secret = credentials.getString("secret");
                        bootstrap.getSessionAsset().setCredentials(bootstrap.testerId, bootstrap.secret);
                    }
                }

                // validate and accept session
				bootstrap.session = new KeyValue(sessionToken, endpointAddress);
                // The token provider and sender are set before flush, so the flush already uses
                // the new session token and endpoint.
                bootstrap.screenshotTask.setSession(bootstrap.session);
				bootstrap.eventQueue.setTokenProvider(bootstrap.session);
                bootstrap.eventQueue.renamePersistedFiles();
				bootstrap.restClient = new ApiClient(endpointAddress);
				bootstrap.eventQueue.setSender(bootstrap.restClient);
                bootstrap.eventQueue.flush();
			    bootstrap.onSessionReady();
			    
			    // The previous session's end and recording start only after the session is ready.
			    String previousSessionToken = bootstrap.getPreviousSessionToken();
			    if (null != previousSessionToken) bootstrap.sendPreviousSessionEnd(previousSessionToken);
                bootstrap.onSessionToken(bootstrap.session.getName());
                if (Bootstrap2.options.isAudioRecordingEnabled()) {
                	bootstrap.startRecording();
                }
			}
			
			// handle fail
			if (null != status && status.equals("fail")) {
				// Clearing the session also stops FeedbackPrompt from offering prompts.
				bootstrap.session = null;
				int code = json.getInt("code");
				switch (code) {
				// Code 100 keeps any earlier expiration, 101 parses the reply, and every other
				// code except 119 resets it to ExpiryNoneInfo.
				case 100:
					break;
				case 101: // expired
					bootstrap.expiration = parseExpiration(json);
					break;
				case 119:
					// Returning here skips the disable and flush below, so on code 119 the queue
					// stays enabled in offline mode.
					enterOfflineMode();
					return;
				default:
					bootstrap.expiration = new ExpiryNoneInfo();
					break;
				}
				
				// stop sending more events
				bootstrap.eventQueue.disable(true);
				// flush existing events
				bootstrap.eventQueue.flush();
			}
		}
		catch (Throwable t) {
			bootstrap.logError("Throwable", t);
		}
	}
	
	@Override
    public final void onError(final Throwable error, final String message) {
		// Transport failures get the same offline handling as code 119, after the base class has
		// handled the error.
		super.onError(error, message);
		enterOfflineMode();
	}
	
	/**
     * Enters offline mode
     */
    private void enterOfflineMode() {
		bootstrap.logInfo("Could not connect to server endpoint " + bootstrap.serverEndpoint + ", setting event queue to offline mode");
		bootstrap.setQueueMode(1); // offline
		bootstrap.eventQueue.enableOfflineMode();
	}
}
