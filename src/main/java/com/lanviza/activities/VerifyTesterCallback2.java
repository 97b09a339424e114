/*
 * Handles the reply to a tester verification request. A testerId in the JSON body is stored with
 * its secret in the session asset, and the activity is told the tester is ready. Otherwise the
 * server's message, followed by the account emails found on the device, is shown as an error, and
 * a body that cannot be parsed shows the generic error.
 */
package com.lanviza.activities;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;
import com.lanviza.util.AccountUtils;

import java.util.List;

import org.json.JSONObject;

final class VerifyTesterCallback2 extends ResponseCallback {

	private WelcomeActivity3 activity;

	VerifyTesterCallback2(WelcomeActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(String content) {
		super.onSuccess(content);
		// The response carries the tester secret, so its body is not logged
		Log.v("TESTFAIRYSDK", "verifyTester returned");

		try {
			JSONObject object = new JSONObject(content);
			// optInt yields -1 when testerId is absent, which selects the error branch below
			// instead of throwing.
			int testerId = object.optInt("testerId", -1);
			String secret = object.optString("secret");
			if (testerId != -1) {
				Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
				Bootstrap.getInstance().reloadSessionAsset(this.activity);
				this.activity.onTesterReady();
				return;
			}

			// getString throws when message is missing; the catch then shows the generic error.
			String error = object.getString("message");
			// Accounts of the com.lanviza.app type are tried first. An empty result falls back to
			// all accounts.
			List<String> emails = AccountUtils.getAccounts(this.activity, "com.lanviza.app");
			if (emails.isEmpty()) {
				emails = AccountUtils.getAccounts(this.activity, null);
			}

			// E.g. message "Not found" and accounts a and b give "Not found\nEmails on device:
			// \n\t* a\n\t* b\n".
			String emailsInfo = error + "\nEmails on device: \n";
			for (String email : emails) {
				emailsInfo += "\t* " + email + "\n";
			}

			Log.i("TESTFAIRYSDK", "verifyTester response with error message " + emailsInfo);
			WelcomeActivity3.showVerifyTesterError(this.activity, emailsInfo);
			return;
		} catch (Exception exception) {
			Log.e("TESTFAIRYSDK", "Something died", exception);
			WelcomeActivity3.showVerifyTesterError(this.activity, Constants.ERROR_MESSAGE);
		}
	}

	@Override
	public final void onFailure(Throwable throwable, String message) {
		super.onFailure(throwable, message);
		// Every transport failure shows the same generic message, whatever the throwable.
		WelcomeActivity3.showVerifyTesterError(this.activity, Constants.ERROR_MESSAGE);
	}
}
