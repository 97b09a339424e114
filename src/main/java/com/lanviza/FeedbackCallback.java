/*
 * Logs the result of a user feedback upload: success at verbose level with the server's reply, and
 * failure at error level with the message and the throwable.
 */
package com.lanviza;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

final class FeedbackCallback extends ResponseCallback {

    private SessionController controller;

    FeedbackCallback(SessionController controller) {
    }

    @Override
    public void onSuccess(String res) {

        Log.v("TESTFAIRYSDK", "Nice! Feedback sent " + res);
    }

    @Override
    public void onFailure(Throwable tr, String errorMessage) {
        Log.e("TESTFAIRYSDK", "Failed to send user feedback: " + errorMessage, tr);
    }
}
