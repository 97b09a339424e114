/*
 * Cancel-button handler for ProvideFeedbackActivity5 that logs the cancel text and finishes the
 * activity without sending anything.
 */
package com.lanviza.activities;

import android.util.Log;
import android.view.View;

import com.lanviza.ResourceStrings;

final class FeedbackCancelListener implements View.OnClickListener {
    private ProvideFeedbackActivity5 activity;

    FeedbackCancelListener(ProvideFeedbackActivity5 activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        Log.d("TESTFAIRYSDK", ResourceStrings.CANCELED);
        this.activity.finish();
    }
}
