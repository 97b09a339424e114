/*
 * Reports a feedback upload's outcome in the log, verbose with the server reply on success and
 * error with reason and throwable on failure; the constructor stores nothing.
 */
package com.lanviza;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

final class ServerFeedbackHandler extends ResponseCallback {
        private LanviZaSdk session;
        ServerFeedbackHandler(LanviZaSdk session) {
        }

        @Override
        public final void onSuccess(String res){
            Log.v("TESTFAIRYSDK", "Nice! Feedback sent "+res);
        }

        @Override
        public final void onFailure(Throwable t, String reason) {
            Log.e("TESTFAIRYSDK", "Failed to send user feedback: " + reason, t);
        }
    }
