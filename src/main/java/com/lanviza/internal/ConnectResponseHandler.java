/*
 * Handles the server's answer to a session connect request. On success it builds the session from
 * the returned token and event endpoint, hands it to the screenshot task and event queue, and
 * attaches a new ApiClient as the queue's sender. It then flushes queued events and notifies the
 * bootstrap. On failure it clears the session and records the expiration, or falls back to offline
 * mode, as it also does on request errors. Any exception while handling a response is logged and
 * swallowed, so steps already applied stay in place.
 */
package com.lanviza.internal;

import android.util.Log;

import com.lanviza.KeyValue;
import com.lanviza.expiration.ExpiryDialogInfo;
import com.lanviza.expiration.ExpiredSessionHandler;
import com.lanviza.expiration.ExpiryNoneInfo;
import com.lanviza.expiration.UpgradeInfo;
import com.lanviza.http.ResponseCallback;
import com.lanviza.api.ApiClient;
import com.lanviza.util.AccountUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles response from the /connect API call
 */
final class ConnectResponseHandler extends ResponseCallback {
    private Bootstrap2 bootstrap;

    ConnectResponseHandler(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    /**
     * Picks the expiry variant by which keys are present, and "upgradeUrl" wins over "dialog". The
     * optional appName and newVersion are copied only when present. A dialog missing any of title,
     * button or action, or a response with neither key, yields ExpiryNoneInfo.
     */
    private static ExpiredSessionHandler parseExpirationMessage(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("upgradeUrl")) {
            UpgradeInfo upgradeMessage = new UpgradeInfo();
            upgradeMessage.setUpgradeUrl(jsonObject.getString("upgradeUrl"));
            if (jsonObject.has("appName")) {
                upgradeMessage.setAppName(jsonObject.getString("appName"));
            }
            if (jsonObject.has("newVersion")) {
                upgradeMessage.setNewVersion(jsonObject.getString("newVersion"));
            }
            return upgradeMessage;
        } else if (jsonObject.has("dialog")) {
            JSONObject dlg = jsonObject.getJSONObject("dialog");
            if (dlg.has("title") && dlg.has("button") && dlg.has("action")) {
                ExpiryDialogInfo expirationDialogMessage = new ExpiryDialogInfo();
                expirationDialogMessage.setTitle(dlg.getString("title"));
                expirationDialogMessage.setButton(dlg.getString("button"));
                expirationDialogMessage.setAction(dlg.getString("action"));
                Log.d("TESTFAIRYSDK", "Displaying expiration message: " + expirationDialogMessage.getTitle() + " with button " + expirationDialogMessage.getButton());
                return expirationDialogMessage;
            } else {
                return new ExpiryNoneInfo();
            }
        } else {
            return new ExpiryNoneInfo();
        }
    }

    @Override
    public final void onResponse(String content) {
        try {
            Log.v("TESTFAIRYSDK", "Received response from server");

            // Invalid JSON, or a required key that getString or getInt cannot find, throws. The
            // catch at the end logs it and the remaining steps are skipped.
            JSONObject response = new JSONObject(content);

            // check if the authentication went as expected
            String status = response.getString("status");

            if (status != null && status.equals("ok")) {

                String sessionToken = response.getString("sessionToken");
                // Options are applied to the bootstrap and stored in the session asset before the
                // credentials check below, which reads the "anonymous" option from that asset.
                if (response.has("options")) {
                    String options = response.getString("options");

                    Bootstrap2.getInstance().loadOptions(options);
                    bootstrap.getSessionAsset().setOptions(options);
                }

                String endpointAddress = response.getString("endpointAddress");

                if (!endpointAddress.startsWith("http://") && !endpointAddress.startsWith("https://")) {
                    endpointAddress = "http://" + endpointAddress + "/services/";
                }

                bootstrap.log("Using " + endpointAddress + " as our endpoint for events");

                // if user is anonymous then get the credential information from /connect response
                if (bootstrap.testerId == 0 && response.has("credentials") && (bootstrap.getSessionAsset().hasOption("anonymous") || AccountUtils.getAccounts(bootstrap.accountManager, null).size() == 0)) {
                    // Reached only when the tester id is 0 and the response carries credentials,
                    // and the options mark the session anonymous or no accounts are found. The
                    // returned tester id and secret replace the current ones and are saved in the
                    // session asset.
                    JSONObject jo = response.getJSONObject("credentials");
                    bootstrap.testerId = jo.getInt("testerId");
                    bootstrap.secret = jo.getString("secret");
                    // save the credential info to SessionAsset
                    bootstrap.getSessionAsset().setCredentials(bootstrap.testerId, bootstrap.secret);
                }

                // the session: its token and the endpoint for events
                bootstrap.session = new KeyValue(sessionToken, endpointAddress);

                // let the screenshot task know about the session
                bootstrap.screenshotTask.setSession(bootstrap.session);
                // let the event queue know about the session
                bootstrap.eventQueue.setTokenProvider(bootstrap.session);
                // files stored without a token now carry the session's
                bootstrap.eventQueue.renamePersistedFiles();
                // create event sender
                bootstrap.restClient = new ApiClient(endpointAddress);

                // tell the event queue about event sender
                bootstrap.eventQueue.setSender(bootstrap.restClient);
                // flush events from the event queue
                bootstrap.eventQueue.flush();

                // Runs only after the session, the queue's token provider and sender are set and
                // the queue flush has been requested.
                bootstrap.onSessionReady();

                // The previous session's end is sent only when a previous token exists, and after
                // the new session is in place.
                String previousSessionToken = bootstrap.getPreviousSessionToken();

                if (previousSessionToken != null) {
                    bootstrap.sendPreviousSessionEnd(previousSessionToken);
                }

                bootstrap.onSessionToken(bootstrap.session.getKey());

                // Audio recording starts last, and only when the loaded options enable it.
                if (Bootstrap2.options.isAudioRecordingEnabled()) {
                    bootstrap.startRecording();
                }
            }

            // A "fail" status clears the session. Code 100 keeps the current expiration, 101
            // parses it from the response, and any other code except 119 sets ExpiryNoneInfo. All
            // of these then clear queued events and disable the queue.
            if (status != null && status.equals("fail")) {

                bootstrap.session = null;

                int code = response.getInt("code");

                switch (code) {
                    case 100:
                        break;

                    case 101:
                        bootstrap.expiration = parseExpirationMessage(response);
                        break;

                    // Code 119 switches to offline mode and returns before the queue is cleared or
                    // disabled, so its events are kept.
                    case 119:
                        showOfflineMode();
                        return;

                    default:
                        bootstrap.expiration = new ExpiryNoneInfo();
                        break;
                }

                bootstrap.eventQueue.clearEvents();
                // stop the event queue
                bootstrap.eventQueue.disable(true);
            }

        } catch (Throwable t) {
            bootstrap.log("Throwable", t);
        }
    }

    @Override
    public final void onError(Throwable e, String content) {
        super.onError(e, content);

        // After the base handling, a failed request switches to offline mode just as code 119
        // does.
        showOfflineMode();
    }

    /**
     * Shows offline mode
     */
    private void showOfflineMode() {
        // Sets queue mode 1 and enables the queue's offline mode, leaving the session and
        // expiration as they are.
        bootstrap.log("Could not connect to server endpoint " + bootstrap.serverEndpoint + ", setting event queue to offline mode");

        // set the event queue to offline mode
        bootstrap.setQueueMode(1);

        // upload all the events
        bootstrap.eventQueue.enableOfflineMode();
    }
}
