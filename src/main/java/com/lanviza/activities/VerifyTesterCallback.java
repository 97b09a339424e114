/*
 * Handles the server's reply to a verify-tester request from WelcomeActivity3. A reply carrying a
 * testerId stores the tester in the session asset, reloads it and starts the anonymous event
 * upload. A reply without one shows the server's message followed by the account emails found on
 * the device. An unreadable reply or a failed request shows the offline error.
 */
package com.lanviza.activities;

import android.util.Log;

import com.lanviza.ResourceStrings;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;
import com.lanviza.util.AccountUtils;

import java.util.List;

import org.json.JSONObject;

final class VerifyTesterCallback extends ResponseCallback {
    private WelcomeActivity3 activity;

    VerifyTesterCallback(WelcomeActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String content) {
        super.onSuccess(content);

        Log.v("TESTFAIRYSDK", "verifyTester returned " + content);

        try {
            JSONObject jsonContent = new JSONObject(content);
            // optInt returns -1 when testerId is absent or not numeric, which marks the tester as
            // unverified; optString returns an empty secret instead of throwing.
            int testerId = jsonContent.optInt("testerId", -1);
            String secret = jsonContent.optString("secret");

            if (testerId != -1) {
                // successfully verified, just proceed
                Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
                Bootstrap.getInstance().reloadSessionAsset(this.activity);

                this.activity.uploadAnonymousEvents();
            } else {
                // getString throws when message is missing, so such a reply also ends in the
                // offline error.
                String message = jsonContent.getString("message");

                // Accounts of the com.lanviza.app type come first. All accounts are used when
                // that lookup finds none.
                List<String> emails = AccountUtils.getAccountEmails(this.activity, "com.lanviza.app");
                if (emails.isEmpty()) {
                    emails = AccountUtils.getAccountEmails(activity, null);
                }

                message = message + "\n" + "Emails on device: \n";
                // Each email becomes its own tab-indented bullet line; for example, two accounts a
                // and b add "\t* a\n\t* b\n" after the header.
                for (String s : emails) message += "\t* " + s + "\n";

                Log.i("TESTFAIRYSDK", "verifyTester response with error message " + message);
                this.activity.showVerifyTesterError(message);
            }
        } catch (Exception exp) {
            Log.e("TESTFAIRYSDK", "Something died", exp);

            this.activity.showVerifyTesterError(ResourceStrings.RECONNECTED_OFFLINE);
        }
    }

    /**
     * A request that fails shows the same offline error as a reply that cannot be read.
     */
    @Override
    public final void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        this.activity.showVerifyTesterError(ResourceStrings.RECONNECTED_OFFLINE);
    }
}
