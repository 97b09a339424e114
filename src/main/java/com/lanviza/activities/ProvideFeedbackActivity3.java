package com.lanviza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.StringConstants;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.api.ApiClient;
import com.lanviza.DialogHelper;
import com.lanviza.crash.CrashReportStore;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen feedback form built in code, with no layout resource. Options, feedback URL, session
 * token and elapsed time come from the launching intent's extras. The outcome is reported through
 * the static callback set by setCallback.
 */
public class ProvideFeedbackActivity3 extends Activity {
    private static final String TITLE_TEXT = "Feedback Form";
    private static final String SEND_TEXT = "Send";
    private static final String CANCEL_TEXT = "Cancel";
    private static final String FEEDBACK_HINT = "Please provide feedback here..";
    private static final String EMAIL_HINT = "Your email";
    private static final String SENDING_TEXT = "Sending Feedback..";

    /**
     * Static, so it can be set before the activity is launched. It is shared by every instance, so
     * the last setCallback call wins.
     */
    private static FeedbackOptions.Callback callback;

    /**
     * Fixed ids let the RelativeLayout BELOW/ABOVE rules and the later findViewById calls find the
     * title, button bar and fields.
     */
    private static final int TITLE_ID = 1000;
    private static final int BUTTON_BAR_ID = 1001;

    private static final int FEEDBACK_FIELD_ID = 1002;
    private static final int EMAIL_FIELD_ID = 1003;



    /**
     * Must be called before the form is shown, since the cancel and send paths call the callback
     * without a null check.
     */
    public static void setCallback(FeedbackOptions.Callback callback) {
        ProvideFeedbackActivity3.callback = callback;
    }

    /**
     * True only between onResume and onPause of the most recent instance, so other code can tell
     * whether the form is in the foreground.
     */
    public static boolean resumed = false;

    @Override
    protected void onResume() {
        super.onResume();

        ProvideFeedbackActivity3.resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        ProvideFeedbackActivity3.resumed = false;
    }

    FeedbackOptions options;
    ProgressDialog progressDialog;
    FeedbackContent content;

    /**
     * Null or empty addresses are not stored, so a previously saved address survives a blank
     * field. Any failure is swallowed, because saving is best-effort.
     */
    private void saveEmail(String emailAddress) {
        if (emailAddress == null || emailAddress.isEmpty())
            return;

        try {
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Must stay identical to the key in loadEmail.
            String key = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
            editor.putString(key, emailAddress);
            // commit writes synchronously on the click thread, and its result is ignored.
            editor.commit();
        } catch (Throwable t) {
            // ignored
        }
    }

    /**
     * Returns the empty string when nothing was saved or the preferences cannot be read, so the
     * email field is never given null text.
     */
    private String loadEmail() {
        try {
            // getPreferences is scoped to this activity, so the address is shared only across
            // launches of this form.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            String key = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
            String email = sharedPref.getString(key, "");
            return email;
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras with the options under this key, or this line
        // throws.
        options = (FeedbackOptions) getIntent().getExtras().getSerializable(StringConstants.feedbackOptionsKey);
        progressDialog = null;

        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE shrinks the window when the keyboard opens. The edit frame, pinned between
        // title and button bar, then shrinks instead of the buttons being covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // create main view
        RelativeLayout topView = new RelativeLayout(this);
        topView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        topView.setBackgroundColor(Color.WHITE);

        // title at the top of the screen
        TextView title = new TextView(this);
        title.setId(TITLE_ID);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(17);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setText(TITLE_TEXT);
        title.setPadding(5, 10, 0, 15);
        title.setTextColor(Color.BLACK);
        topView.addView(title);

        // send + cancel buttons
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setId(BUTTON_BAR_ID);
        buttonBar.setLayoutParams(btnLayoutParams);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        Button cancel = new Button(this);
        // Both buttons have weight 1, so each takes half the bar width.
        cancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        cancel.setText(CANCEL_TEXT);
        cancel.setOnClickListener(cancelClickListener);
        buttonBar.addView(cancel);

        Button send = new Button(this);
        send.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        send.setText(SEND_TEXT);
        send.setOnClickListener(sendClickListener);
        buttonBar.addView(send);

        topView.addView(buttonBar);

        LinearLayout.LayoutParams emailFieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailFieldParams.setMargins(3, 3, 3, 0);
        EditText emailField = new EditText(this);
        emailField.setLayoutParams(emailFieldParams);
        emailField.setTextSize(12);
        emailField.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        emailField.setHint(EMAIL_HINT);
        // Pre-filled with the last address saved by saveEmail, or empty.
        emailField.setText(loadEmail());
        emailField.setId(EMAIL_FIELD_ID);
        emailField.setTextColor(Color.BLACK);
        emailField.setBackgroundColor(Color.WHITE);
        // Always created, even when hidden, because the send handler reads this field by id
        // unconditionally.
        emailField.setVisibility(View.GONE);

        if (options.showsEmailField()) {
            emailField.setVisibility(View.VISIBLE);
        }

        // feedback input field
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        editTextLayoutParams.setMargins(3, 3, 3, 3);
        EditText editText = new EditText(this);
        editText.setLayoutParams(editTextLayoutParams);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setTextSize(12);
        editText.setGravity(Gravity.TOP);
        editText.setHint(FEEDBACK_HINT);
        editText.setText("");
        editText.setId(FEEDBACK_FIELD_ID);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams editFrameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The frame stretches between the title and the button bar, so both ids must be set before
        // these rules are added.
        editFrameParams.addRule(RelativeLayout.BELOW, title.getId());
        editFrameParams.addRule(RelativeLayout.ABOVE, buttonBar.getId());
        editFrameParams.setMargins(5, 0, 5, 5);
        LinearLayout editFrame = new LinearLayout(this);
        editFrame.setLayoutParams(editFrameParams);
        editFrame.setOrientation(LinearLayout.VERTICAL);
        editFrame.setBackgroundColor(Color.GRAY);
        editFrame.addView(emailField);
        editFrame.addView(editText);
        topView.addView(editFrame);

        setContentView(topView);
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            String msg = StringConstants.feedbackCancelledMessage;
            Log.d("TESTFAIRYSDK", msg);

            // user cancelled feedback form
            ProvideFeedbackActivity3.this.finish();
            // Runs after finish(), so the callback sees an activity that is already finishing.
            callback.onFeedbackCancelled();
        }
    };

    /**
     * Back-press on the sending progress dialog closes the form and reports cancellation.
     */
    DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            progressDialog = null;

            // user cancelled feedback form
            ProvideFeedbackActivity3.this.finish();
            callback.onFeedbackCancelled();
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        // Failures are ignored, because hiding the keyboard is cosmetic.
        private void hideKeyboard() {
            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(ProvideFeedbackActivity3.this.findViewById(FEEDBACK_FIELD_ID).getWindowToken(), 0);
            } catch (Exception e) {
            }
        }

        public final void onClick(View view) {
            EditText feedbackField = (EditText) ProvideFeedbackActivity3.this.findViewById(FEEDBACK_FIELD_ID);
            String text = feedbackField.getText().toString();


            String email = ((EditText) ProvideFeedbackActivity3.this.findViewById(EMAIL_FIELD_ID)).getText().toString();

            // Text is always required, but the email is checked only when the options require it.
            // Otherwise an empty or unvalidated address is sent as typed.
            if (text.isEmpty() || (options.requiresEmail() && (email.isEmpty() || !CrashReportStore.isValidEmail(email)))) {
                // notify user
                AlertDialog.Builder builder = DialogHelper.createBuilder(ProvideFeedbackActivity3.this);
                // Same order as the condition above, so exactly one title is set.
                if (text.isEmpty()) {
                    builder.setTitle("Can't send an empty message, please type something.");
                } else if (email.isEmpty()) {
                    builder.setTitle("Please enter your email address.");
                } else if (!CrashReportStore.isValidEmail(email)) {
                    builder.setTitle("Invalid email address, try again.");
                }
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                // A dialog cannot be shown on a finishing activity's window, so it is skipped
                // then.
                if (isFinishing() == false)
                    dialog.show();

                return;
            }

            // save email for next time
            saveEmail(email);

            // hide keyboard
            hideKeyboard();

            progressDialog = new ProgressDialog(ProvideFeedbackActivity3.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(SENDING_TEXT);
            // This later style call replaces STYLE_SPINNER. A null number format hides the count
            // text.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(cancelDialogListener);
            // Cancelable, so the back key reaches cancelDialogListener.
            progressDialog.setCancelable(true);
            progressDialog.show();

            Bundle extras = getIntent().getExtras();
            // Reads as 0 if the extra is missing.
            float elapsed = extras.getFloat(StringConstants.feedbackTimestampKey);
            RequestParams requestParams = new RequestParams();

            // Kept in a field so SendCallback passes the same content to the callback on both
            // success and failure.
            content = new FeedbackContent(text, email, elapsed);

            String url = extras.getString(StringConstants.feedbackUrlKey);
            String token = extras.getString(StringConstants.sessionTokenKey);

            // An empty email is sent as an empty string under reporterEmail.
            requestParams.put("sessionToken", token);
            requestParams.put("timestamp", String.valueOf(content.getTimestamp()));
            requestParams.put("text", content.getText());
            requestParams.put("reporterEmail", content.getEmail());

            ApiClient client = new ApiClient(url);

            String msg = "Sending feedback to:  " + url;
            Log.d("TESTFAIRYSDK", msg);
            client.sendFeedback(requestParams, new SendCallback());
        }
    };

    /**
     * Inner class so the result handlers can reach the activity's progressDialog and content.
     */
    final class SendCallback extends ResponseCallback {
        @Override
        public final void onSending() {
            super.onSending();
            // setup the progress indicator
            ProvideFeedbackActivity3.this.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        }

        /**
         * Lookup failures are ignored, and a dialog without the standard title view is left
         * unchanged.
         */
        private static void centerDialogText(AlertDialog dialog) {
            try {

                int id = android.R.id.title;
                TextView body = (TextView) dialog.findViewById(id);
                if (body != null) {
                    body.setGravity(Gravity.CENTER);
                }
            } catch (Exception e) {
                // no op
            }
        }

        @Override
        public final void onSuccess(String responseText) {
            super.onSuccess(responseText);
            if (progressDialog == null)
                return;
            // The result dialog is set up before the callback is notified.
            showResult(true);
            callback.onFeedbackSent(content);
        }

        @Override
        public final void onError(Throwable th, String responseText) {
            super.onError(th, responseText);
            if (progressDialog == null)
                return;
            showResult(false);
            // Every failure reports code 1; the exception and response text are not passed on.
            callback.onFeedbackFailed(1, content);
        }

        private void showResult(boolean success) {
            // remove the progress indicator
            ProvideFeedbackActivity3.this.getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

            // progressDialog is nulled after the first result, so any later result shows no dialog
            // and schedules no second finish.
            if (progressDialog != null) {
                DialogHelper.dismiss(progressDialog);
                progressDialog = null;

                AlertDialog.Builder builder = DialogHelper.createBuilder(ProvideFeedbackActivity3.this);
                if (success) {
                    builder.setTitle("\u2713 Sent!");
                } else {
                    builder.setTitle("Oops! Something went wrong, Pleas check your internet connection.");
                }
                AlertDialog dialog = builder.create();

                if (isFinishing() == false)
                    dialog.show();

                if (success) {
                    String msg = StringConstants.feedbackSentMessage;
                    Log.d("TESTFAIRYSDK", msg);
                    // Closes the form 2500 ms after a successful send, leaving the "Sent" title
                    // readable. The task runs on the Timer's own thread.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            DialogHelper.dismiss(dialog);
                            ProvideFeedbackActivity3.this.finish();
                            timer.cancel();
                        }
                    };
                    int delay = 2500;
                    timer.schedule(task, delay);
                } else {
                    String msg = StringConstants.feedbackFailedMessage;
                    Log.d("TESTFAIRYSDK", msg);
                }
            }
        }
    }


}
