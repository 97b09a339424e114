/*
 * Send-button handler for ProvideFeedbackActivity5. It reads the feedback text and email fields
 * and shows an alert for an empty message or, when the activity requires an email, a missing or
 * invalid address. Otherwise it saves the email, hides the keyboard, shows a cancellable progress
 * dialog and posts the feedback through ApiClient. The session token, timestamp and API base come
 * from the intent extras, and a FeedbackRequestCallback for the activity receives the reply.
 */
package com.lanviza.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanviza.ResourceStrings;
import com.lanviza.api.ApiClient;
import com.lanviza.crash.CrashReportStore;
import com.lanviza.http.RequestParams;
import com.lanviza.screenshot.CaptureCallback;

final class FeedbackSendListener implements View.OnClickListener {
    private ProvideFeedbackActivity5 activity;

    FeedbackSendListener(ProvideFeedbackActivity5 activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        // feedback text field
        EditText v = (EditText)activity.findViewById(1002);
        String text = v.getText().toString();

        // email field
        EditText emailView = (EditText)activity.findViewById(1003);
        String email = emailView.getText().toString();

        // The email is checked only when requiresEmail is true; otherwise an empty or malformed
        // email does not block sending.
        if (text.isEmpty() || (activity.requiresEmail() && (email.isEmpty() || !CrashReportStore.isValidEmail(email)))) {
            AlertDialog.Builder builder = CaptureCallback.createAlertDialogBuilder(this.activity);

            // The title comes from the first check that fails; for example, text "hi" with an
            // empty email gives the enter-email title.
            if (text.isEmpty()) {
                builder.setTitle("Can't send an empty message, please type something.");
            } else if (email.isEmpty()) {
                builder.setTitle("Please enter your email address.");
            } else if (!CrashReportStore.isValidEmail(email)) {
                builder.setTitle("Invalid email address, try again.");
            }

            builder.setCancelable(true);

            AlertDialog dialog = builder.create();

            // The alert is skipped while the activity is finishing, so it is not attached to a
            // closing window.
            if (!activity.isFinishing()) {
                dialog.show();
            }

            return;
        }

        activity.saveEmail(email);

        hideKeyboard();

        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.setTitle("Sending Feedback..");
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        activity.progressDialog.setProgressNumberFormat(null);
        activity.progressDialog.setOnCancelListener(activity.dialogCancelListener);
        activity.progressDialog.setCancelable(true);
        activity.progressDialog.show();

        Bundle extras = activity.getIntent().getExtras();

        RequestParams p = new RequestParams();
        p.put("sessionToken", extras.getString(ResourceStrings.EXTRAS_SESSION_TOKEN));
        p.put("text", text);
        // The timestamp extra is read as a float and sent as its decimal string; for example, 12.5
        // is sent as "12.5".
        p.put("timestamp", String.valueOf(extras.getFloat(ResourceStrings.EXTRAS_TIMESTAMP)));
        // reporterEmail is sent only when an email is required, even if the user typed one.
        if (activity.requiresEmail()) {
            p.put("reporterEmail", email);
        }


        String baseUrl = extras.getString(ResourceStrings.EXTRAS_APIBASE);
        ApiClient api = new ApiClient(baseUrl);

        Log.d("TESTFAIRYSDK", "Sending feedback to:  " + baseUrl);

        api.sendFeedback(p, new FeedbackRequestCallback(activity));
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any exception here, such as from a missing text view, is swallowed so that sending
            // still goes ahead.
            imm.hideSoftInputFromWindow(activity.findViewById(1002).getWindowToken(), 0);
        } catch (Exception exp) {
            // ignore
        }
    }
}
