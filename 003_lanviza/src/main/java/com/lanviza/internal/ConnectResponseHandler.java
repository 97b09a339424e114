package com.lanviza.internal;

import android.util.Log;

import com.lanviza.DialogHelper;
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
            Log.v("TESTFAIRYSDK", "Received: " + content);

            JSONObject response = new JSONObject(content);

            // check if the authentication went as expected
            String status = response.getString("status");

            if (status != null && status.equals("ok")) {

                String sessionToken = response.getString("sessionToken");
                if (response.has("options")) {
                    String options = response.getString("options");

                    Bootstrap2.getInstance().applyOptions(options);
                    bootstrap.getSessionAsset().setOptions(options);
                }

                String endpointAddress = response.getString("endpointAddress");

                if (!endpointAddress.startsWith("http://") && !endpointAddress.startsWith("https://")) {
                    endpointAddress = "http://" + endpointAddress + "/services/";
                }

                bootstrap.log("Using " + endpointAddress + " as our endpoint for events");

                // if user is anonymous then get the credential information from /connect response
                if (bootstrap.testerId == 0 && response.has("credentials") && (bootstrap.appOptions.contains("anonymous") || !AccountUtils.isEmailAccount(bootstrap.accountName))) {
                    JSONObject jo = response.getJSONObject("credentials");
                    bootstrap.testerId = jo.getInt("testerId");
                    bootstrap.testerSecret = jo.getString("secret");
                    // save the credential info to SessionAsset
                    bootstrap.getSessionAsset().setCredentials(bootstrap.testerId, bootstrap.testerSecret);
                }

                // create dialog helper here so that we can show dialogs
                bootstrap.dialogHelper = new DialogHelper(sessionToken, endpointAddress);

                // let app life cycle listener know about dialog helper
                bootstrap.lifecycleListener.setDialogHelper(bootstrap.dialogHelper);
                // let the video recorder know about dialog helper
                bootstrap.videoRecorder.setDialogHelper(bootstrap.dialogHelper);
                // reload configuration of video recorder
                bootstrap.videoRecorder.reloadConfiguration();
                // create event sender
                bootstrap.eventSender = new ApiClient(endpointAddress);

                // tell VideoRecorder about event sender
                bootstrap.videoRecorder.setEventSender(bootstrap.eventSender);
                // flush events from VideoRecorder
                bootstrap.videoRecorder.flushEvents();

                bootstrap.createTimers();

                String applicationVersion = bootstrap.getApplicationVersion();

                if (applicationVersion != null) {
                    bootstrap.checkUpgrade(applicationVersion);
                }

                bootstrap.callExpirationChecks(bootstrap.dialogHelper.getSessionToken());

                if (Bootstrap2.config.isFeedbackPromptEnabled()) {
                    bootstrap.checkForFeedbackPrompt();
                }
            }

            if (status != null && status.equals("fail")) {

                bootstrap.dialogHelper = null;

                int code = response.getInt("code");

                switch (code) {
                    case 100:
                        break;

                    case 101:
                        bootstrap.expirationMessage = parseExpirationMessage(response);
                        break;

                    case 119:
                        showOfflineMode();
                        return;

                    default:
                        bootstrap.expirationMessage = new ExpiryNoneInfo();
                        break;
                }

                bootstrap.videoRecorder.reset();
                // stop video recorder
                bootstrap.videoRecorder.stop(true);
            }

        } catch (Throwable t) {
            bootstrap.log("Throwable", t);
        }
    }

    @Override
    public final void onError(Throwable e, String content) {
        super.onError(e, content);

        showOfflineMode();
    }

    /**
     * Shows offline mode
     */
    private void showOfflineMode() {
        bootstrap.log("Could not connect to server endpoint " + bootstrap.serverEndpoint + ", setting event queue to offline mode");

        // set the event queue to offline mode
        bootstrap.onEventQueueDisconnected(1);

        // upload all the events
        bootstrap.videoRecorder.sendAllEvents();
    }
}
