package com.lanviza;

import android.util.Log;

import com.lanviza.api.ApiCallback;

/**
 * Result callback for feedback uploads. It only logs; the outcome is not reported back to the
 * session.
 */
final class ServerFeedbackHandler extends ApiCallback {
        private SessionManager session;
        ServerFeedbackHandler(SessionManager session) {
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
