/*
 * Handles the server's reply to a create-tester request from WelcomeActivity3. Either way the
 * activity's onCreateTesterResponse is called first. A readable reply stores the tester id and
 * secret in the session asset, reloads that asset and starts the anonymous event upload. An
 * unreadable reply or a failed request makes the activity show an error instead.
 */
package com.lanviza.activities;

import android.util.Log;

import com.lanviza.ResourceStrings;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;

import java.net.ConnectException;

import org.json.JSONObject;

final class CreateTesterCallback extends ResponseCallback {
    private WelcomeActivity3 activity;

    CreateTesterCallback(WelcomeActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String content) {
        super.onSuccess(content);

        this.activity.onCreateTesterResponse();

        Log.v("TESTFAIRYSDK", "createTester returned " + content);

        try {
            JSONObject jsonContent = new JSONObject(content);
            // getInt and getString throw when a key is missing, so a reply without testerId or
            // secret ends in the catch below with the offline text.
            int testerId = jsonContent.getInt("testerId");
            String secret = jsonContent.getString("secret");

            Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
            Bootstrap.getInstance().reloadSessionAsset(this.activity);

            this.activity.uploadAnonymousEvents();
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Something died", e);

            this.activity.showCreateTesterError(ResourceStrings.RECONNECTED_OFFLINE);
        }
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        super.onFailure(error, content);

        this.activity.onCreateTesterResponse();

        Log.e("TESTFAIRYSDK", "createTester failed with " + content, error);

        String errorMessage = ResourceStrings.RECONNECTED_OFFLINE;
        // Only a ConnectException gets the not-connected text; any other failure keeps the offline
        // text.
        if (error instanceof ConnectException) {
            errorMessage = ResourceStrings.NOT_CONNECTED;
        }

        this.activity.showCreateTesterError(errorMessage);
    }
}
