/*
 * Response callback for a feedback upload: onStart turns on the window's indeterminate progress,
 * and onSuccess and onFailure both go to onSendResult, which hides it and replaces the activity's
 * sendingDialog with a result alert. On success it creates a Timer and schedules CloseDialogTask,
 * which reads feedbackActivity and timer back from this object to close the alert and the
 * activity. On failure the alert stays up and the activity stays open.
 */
package com.lanviza.activities;

import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.DialogHelper;
import com.lanviza.http.ResponseCallback;

import java.util.Timer;

final class FeedbackSendCallback extends ResponseCallback {

    final ProvideFeedbackActivity4 feedbackActivity;
    /**
     * Created only after a successful send; CloseDialogTask cancels it after its single run.
     */
    Timer timer;

    FeedbackSendCallback(ProvideFeedbackActivity4 activity) {
        this.feedbackActivity = activity;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // show progress in the app window title bar
        feedbackActivity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        onSendResult(true);
    }

    @Override
    public final void onFailure(Throwable e, String response) {
        super.onFailure(e, response);
        onSendResult(false);
    }

    private static void centerTitle(AlertDialog dialog) {
        try {
            TextView alertTitle = (TextView) dialog.findViewById(android.R.id.title);
            if (alertTitle != null) {
                alertTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        } catch (Exception t) {
            // Just in case of failure, lets not fail the app, will ignore the text alignment
        }
    }


    private void onSendResult(boolean success) {

        // hide progress bar
        feedbackActivity.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

        // A null sendingDialog skips the result alert; because the field is set to null right
        // after dismissal, a repeated result callback does nothing more than hide the progress
        // again.
        if (feedbackActivity.sendingDialog != null) {
            DialogHelper.dismissQuietly(feedbackActivity.sendingDialog);
            feedbackActivity.sendingDialog = null;

            AlertDialog.Builder builder = DialogHelper.createAlertBuilder(feedbackActivity);
            if (success) {
                builder.setTitle("\u2713 Sent!");
            } else {
                builder.setTitle("Oops! Something went wrong, Pleas check your internet connection.");
            }
            AlertDialog alert = builder.create();
            // The alert is not shown if the activity is already finishing, but on success the
            // close timer below is still scheduled.
            if (!feedbackActivity.isFinishing()) {
                alert.show();
            }

            if (success) {
                Log.d("TESTFAIRYSDK", Constants.LOG_FEEDBACK_SENT);
                timer = new Timer();
                // The 2500 ms delay leaves the result alert visible before CloseDialogTask
                // finishes the activity.
                timer.schedule(new CloseDialogTask(this, alert), 2500);
            } else {
                Log.d("TESTFAIRYSDK", Constants.LOG_FEEDBACK_FAILED);
            }
        }
    }
}
