/*
 * Reports the result of a feedback send on the owning activity. When the request starts it turns
 * on the title-bar progress indicator, and when a result arrives it turns the indicator off and
 * swaps the activity's progress dialog for a success or failure alert. The activity's
 * progressDialog field is shared state: showResult clears it, so only the first result of a send
 * acts. On success the timer field holds the Timer that FeedbackDismissTask cancels after it
 * closes the alert and finishes the activity.
 */
package com.lanviza.activities;

import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import com.lanviza.ResourceStrings;
import com.lanviza.http.ResponseCallback;
import com.lanviza.screenshot.CaptureCallback;

final class FeedbackRequestCallback extends ResponseCallback {
    /**
     * Read by FeedbackDismissTask, which finishes this activity.
     */
    final ProvideFeedbackActivity5 activity;
    /**
     * Null until a success result. It is set just before the dismiss task is scheduled so that the
     * task can cancel it.
     */
    Timer timer;

    FeedbackRequestCallback(ProvideFeedbackActivity5 activity) {
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        super.onStart();
        activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    }

    @Override
    public final void onSuccess(String content) {
        super.onSuccess(content);
        showResult(true);
    }

    @Override
    public final void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        showResult(false);
    }

    private static void centerDialogMessage(AlertDialog dialog) {
       try {
         TextView textView = (TextView)dialog.findViewById(android.R.id.title);
         if (textView != null) { textView.setGravity(Gravity.CENTER);
         }
       } catch (Exception e) {
       }
    }

    /**
     * Does nothing when progressDialog is already null, so a second result for the same send shows
     * no second alert.
     */
    private void showResult(boolean success) {
        activity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

        if (activity.progressDialog != null) {
            CaptureCallback.dismissDialog(activity.progressDialog);
            // Clearing the field after the dismiss marks this send as handled.
            activity.progressDialog = null;

            AlertDialog.Builder builder = CaptureCallback.createAlertDialogBuilder(activity);
            if (success) {
                builder.setTitle("\u2713 Sent!");
            } else {
                builder.setTitle("Oops! Something went wrong, Pleas check your internet connection.");
            }

            AlertDialog dialog = builder.create();

            // The alert is always built, but it is shown only while the activity is not finishing.
            if (!activity.isFinishing()) {
                dialog.show();
            }

            if (success) {
                Log.d("TESTFAIRYSDK", ResourceStrings.SENT);

                // After 2500 ms the success alert closes and the activity finishes. On failure the
                // form stays open for another try.
                timer = new Timer();
                TimerTask timerTask = new FeedbackDismissTask(this, dialog);
                timer.schedule(timerTask, 2500);
            } else {
                Log.d("TESTFAIRYSDK", ResourceStrings.SEND_FAILED);
            }
        }
    }
}
