/*
 * Handles the reply to a tester creation request. A parsed reply has its tester id and secret
 * stored in the session asset, the asset reloaded and WelcomeActivity3 told the tester is ready. A
 * failed request or a body that does not parse shows an error dialog instead.
 */
package com.lanviza.activities;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.http.ResponseCallback;
import com.lanviza.internal.Bootstrap;

import java.net.ConnectException;

import org.json.JSONObject;

final class CreateTesterCallback2 extends ResponseCallback {

	private WelcomeActivity3 activity;

	CreateTesterCallback2(WelcomeActivity3 activity) {
		this.activity = activity;
	}

	@Override
	public final void onSuccess(String content) {
		super.onSuccess(content);
		// This runs before parsing, so the activity hears that the request ended on every success
		// path, including a body that cannot be parsed.
		WelcomeActivity3.onCreateTesterFinished(this.activity);
		// The response carries the tester secret, so its body is not logged
		Log.v("TESTFAIRYSDK", "createTester returned");

		try {
			JSONObject object = new JSONObject(content);
			// getInt and getString throw when a key is missing or has the wrong type; the catch
			// below then shows the generic error.
			int testerId = object.getInt("testerId");
			String secret = object.getString("secret");

			Bootstrap.getInstance().getSessionAsset().setTester(testerId, secret);
			Bootstrap.getInstance().reloadSessionAsset(activity);
			this.activity.onTesterReady();
		} catch (Exception exception) {
			Log.e("TESTFAIRYSDK", "Something died", exception);
			WelcomeActivity3.showCreateTesterError(this.activity, Constants.ERROR_MESSAGE);
		}
	}

	@Override
	public final void onFailure(Throwable throwable, String message) {
		super.onFailure(throwable, message);
		WelcomeActivity3.onCreateTesterFinished(this.activity);
		Log.e("TESTFAIRYSDK", "createTester failed with " + message, throwable);
		String error = Constants.ERROR_MESSAGE;
		// A ConnectException gets the connection message, and every other failure gets the generic
		// one.
		if (throwable instanceof ConnectException) {
			error = Constants.CONNECTION_ERROR_MESSAGE;
		}

		WelcomeActivity3.showCreateTesterError(this.activity, error);
	}
}
