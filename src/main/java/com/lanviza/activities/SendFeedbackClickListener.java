/*
 * Click handler for the feedback form's send control: it reads the feedback and email fields,
 * validates them, and either shows an explanatory alert or starts the upload. Before sending it
 * saves the email, hides the keyboard and puts a cancelable progress dialog in
 * activity.sendingDialog, which FeedbackSendCallback later dismisses when it shows the result.
 * Session token, timestamp and target URL come from the extras of the activity's launch intent.
 */
package com.lanviza.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanviza.Constants;
import com.lanviza.DialogHelper;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;
import com.lanviza.crash.CrashReportStore;

final class SendFeedbackClickListener implements View.OnClickListener {
	private ProvideFeedbackActivity4 activity;

	SendFeedbackClickListener(ProvideFeedbackActivity4 provideFeedbackActivity) {
		this.activity = provideFeedbackActivity;
	}

	public final void onClick(View view) {

		// 1002: feedback text, 1003: email text
		EditText feedbackTextCtrl = (EditText) activity.findViewById(ProvideFeedbackActivity4.FEEDBACK_TEXT_ID);
		String feedback = feedbackTextCtrl.getText().toString();

		EditText emailTextCtrl = (EditText) activity.findViewById(ProvideFeedbackActivity4.EMAIL_TEXT_ID);
		String email = emailTextCtrl.getText().toString();

		// Email checks apply only when isEmailRequired() is true, while an empty feedback text is
		// always rejected.
		boolean invalid = feedback.isEmpty() || (activity.isEmailRequired() && (email.isEmpty() || !CrashReportStore.isValidEmail(email)));

		if (invalid) {
			AlertDialog.Builder builder = DialogHelper.createAlertBuilder(activity);
			// The first failing rule picks the title; for example feedback "hi" with a required
			// but blank email gives the address prompt.
			if (feedback.isEmpty()) {
				builder.setTitle("Can't send an empty message, please type something.");
			} else if (email.isEmpty()) {
				builder.setTitle("Please enter your email address.");
			} else if (!CrashReportStore.isValidEmail(email)) {
				builder.setTitle("Invalid email address, try again.");
			}
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			if (!activity.isFinishing()) {
				alert.show();
			}
		} else {

			activity.saveEmail(email);
			hideKeyboard();

			activity.sendingDialog = new ProgressDialog(activity);
			activity.sendingDialog.setIndeterminate(true);
			activity.sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			activity.sendingDialog.setTitle("Sending Feedback..");
			activity.sendingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			activity.sendingDialog.setProgressNumberFormat(null);
			// Cancelling the progress dialog is handled by the activity's own
			// cancelDialogListener.
			activity.sendingDialog.setOnCancelListener(activity.cancelDialogListener);
			activity.sendingDialog.setCancelable(true);
			activity.sendingDialog.show();

			Intent intent = activity.getIntent();
			Bundle extras = intent.getExtras();

			RequestParams params = new RequestParams();
			params.put("sessionToken", extras.getString(Constants.EXTRA_SESSION_TOKEN));
			params.put("text", feedback);
			// The timestamp extra is read as a float and sent as its decimal string form.
			params.put("timestamp", String.valueOf(extras.getFloat(Constants.EXTRA_TIMESTAMP)));

			// reporterEmail is sent only when the form requires an email; otherwise the typed
			// address is saved but not uploaded.
			if (activity.isEmailRequired()) {
				params.put("reporterEmail", email);
			}

			String url = extras.getString(Constants.EXTRA_FEEDBACK_URL);

			ApiClient sender = new ApiClient(url);

			Log.d("TESTFAIRYSDK", new StringBuilder("Sending feedback to: ")
					.append(" ")
					.append(url)
					.toString());

			sender.sendFeedback(params, new FeedbackSendCallback(activity));
		}
	}

	// Helper function to hide the keyboard
	private void hideKeyboard() {

		// Failures while getting the input service or the field's window token are ignored,
		// because hiding the keyboard is not needed for the send.
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.findViewById(ProvideFeedbackActivity4.FEEDBACK_TEXT_ID).getWindowToken(), 0);
		} catch (Exception ignored) {
		}
	}
}
