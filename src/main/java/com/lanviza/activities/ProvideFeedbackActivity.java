/*
 * Shows a full-screen feedback form built in code, uploads its text, email and screen name, and
 * reports the outcome through a static FeedbackOptions.Callback. onCreate reads the options and
 * screen name from the intent extras, stores any preset email, and lays out a title, an optional
 * email field, a feedback field and a Cancel/Send bar. Send validates the input, remembers the
 * email, opens a cancelable progress dialog and posts the parameters through ApiClient, after
 * which FeedbackSendCallback shows a success or error dialog. progressDialog is the state these
 * steps share: cancelling sets it to null, and the callback then ignores the server result.
 */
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.Constants;
import com.lanviza.FeedbackContent;
import com.lanviza.FeedbackOptions;
import com.lanviza.http.ResponseCallback;
import com.lanviza.http.RequestParams;
import com.lanviza.api.ApiClient;
import com.lanviza.DialogHelper;
import com.lanviza.crash.CrashReportStore;

import java.util.Timer;
import java.util.TimerTask;

public class ProvideFeedbackActivity extends Activity {

    private static final String FEEDBACK_TITLE = "Feedback Form";
    private static final String SEND_LABEL = "Send";
    private static final String CANCEL_LABEL = "Cancel";
    private static final String FEEDBACK_HINT = "Please provide feedback here..";
    private static final String EMAIL_HINT = "Your email";
    private static final String SENDING_MESSAGE = "Sending Feedback..";

    /**
     * Fixed ids let the RelativeLayout rules place views relative to each other and let
     * sendListener find the fields with findViewById.
     */
    private static final int TITLE_VIEW_ID = 1000;
    private static final int BUTTON_BAR_ID = 1001;
    private static final int FEEDBACK_TEXT_ID = 1002;
    private static final int EMAIL_ID = 1003;

    /**
     * Static and shared by all instances; every cancel and result path calls it without a null
     * check, so it must be set before the activity starts.
     */
    private static FeedbackOptions.Callback callback;

    private ProgressDialog progressDialog;
    private FeedbackOptions options;
    private FeedbackContent content;
    private String screenName = "";
    /**
     * Public and static so other code can tell whether the form is in the foreground; onResume
     * sets it and onPause clears it.
     */
    public static boolean resumed = false;

    public static void setCallback(FeedbackOptions.Callback _callback) {
        callback = _callback;
    }

     private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("TESTFAIRYSDK", Constants.FEEDBACK_CANCELLED);
            // Finishes first and then reports onFeedbackCancelled; nothing is uploaded from this
            // path.
            finish();
            callback.onFeedbackCancelled();
        }
    };

    private DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Runs when the user cancels the progress dialog, for example with back; clearing
            // progressDialog is what makes FeedbackSendCallback drop a later server response.
            dialogInterface.dismiss();
            progressDialog = null;
            finish();
            callback.onFeedbackCancelled();
        }
    };

    /**
     * Each result method checks progressDialog first: null means the user already cancelled and
     * was reported as such, so nothing more is shown or reported.
     */
    private class FeedbackSendCallback extends ResponseCallback {

        @Override
        public void onStart() {
            super.onStart();

            // Turns on the window's indeterminate progress indicator while the request runs;
            // showResult turns it off.
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        }

        @Override
        public void onSuccess(String body) {
            super.onSuccess(body);
            if (progressDialog == null) {
                return;
            }
            showResult(true);
            // content here is the field built in sendListener, passed to the caller as it was
            // sent.
            callback.onFeedbackSent(content);
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            if (progressDialog == null) {
                return;
            }
            showResult(false);
            // The parameter named content holds the response body and hides the field, so the
            // field is reached through ProvideFeedbackActivity.this; 1 is the error code given to
            // onFeedbackFailed.
            callback.onFeedbackFailed(1, ProvideFeedbackActivity.this.content);
        }

        private void centerDialogText(AlertDialog dialog) {
            try {
                TextView titleText = dialog.findViewById(android.R.id.title);
                if (titleText != null) {
                    titleText.setGravity(Gravity.CENTER);
                }
            } catch (Exception e) {
            }
        }

        private void showResult(boolean isSuccess) {
            // hide the window's progress indicator
            getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);

            if (progressDialog != null) {

                // Close progress dialog
                DialogHelper.dismiss(progressDialog);
                // Nulled at once so a second result or a later cancel cannot act on this dialog
                // again.
                progressDialog = null;

                AlertDialog.Builder builder = DialogHelper.createBuilder(ProvideFeedbackActivity.this);
                String title;
                if (!isSuccess) {
                    // show error dialog
                    title = "Oops! Something went wrong, Please check your internet connection.";
                } else {
                    title = "\u2713 Sent!";
                }

                builder.setTitle(title);
                AlertDialog dialog = builder.create();

                // A finishing activity cannot show a dialog, so the result is then only logged.
                if (!isFinishing()) {
                    dialog.show();
                }

                if (isSuccess) {
                    Log.d("TESTFAIRYSDK", Constants.FEEDBACK_SENT);

                    // close the dialog and the activity shortly after success
                    final AlertDialog msgDialog = dialog;
                    final Timer timer = new Timer();
                    // The task runs on the Timer's own thread 2500 ms later; it dismisses the
                    // dialog, finishes the activity and cancels the timer, so the timer runs only
                    // this once.
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    DialogHelper.dismiss(msgDialog);
                                    finish();
                                    timer.cancel();
                                }
                            },
                            2500
                    );
                } else {
                    // On failure the activity stays open with the typed text, so the user can
                    // press Send again.
                    Log.d("TESTFAIRYSDK", Constants.FEEDBACK_FAILED);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The fields are looked up by their fixed ids on each click, so the text typed at that
            // moment is used.
            EditText textView = findViewById(FEEDBACK_TEXT_ID);
            String feedbackText = textView.getText().toString();
            EditText emailTextView = findViewById(EMAIL_ID);
            String emailText = emailTextView.getText().toString();

            // Empty feedback is always refused; the email is tested only when options make it
            // mandatory, so an optional email that is non-empty but invalid is still sent.
            // Example: mandatory email, text "hi", email "" gives "Please enter your email
            // address."
            if ((feedbackText.isEmpty()) ||
                    (options.isEmailMandatory() && (emailText.isEmpty() || !CrashReportStore.isValidEmail(emailText)))) {
                AlertDialog.Builder builder = DialogHelper.createBuilder(ProvideFeedbackActivity.this);
                // The branches repeat the tests in the same order, so the first rule that fails
                // chooses the title.
                if (feedbackText.isEmpty()) {
                    builder.setTitle("Can't send an empty message, please type something.");
                } else if (emailText.isEmpty()) {
                    builder.setTitle("Please enter your email address.");
                } else if (!CrashReportStore.isValidEmail(emailText)) {
                    builder.setTitle("Invalid email address, try again.");
                }
                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                if (!isFinishing()) {
                    dialog.show();
                }
                return;
            }

            // The email is saved before sending, so it is prefilled next time even if the upload
            // fails.
            saveEmail(emailText);
            hideKeyboard();
            progressDialog = new ProgressDialog(ProvideFeedbackActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(SENDING_MESSAGE);
            // This horizontal style replaces the spinner style set two lines above; a null number
            // format hides the count beside the bar.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);

            // The request itself is not stopped here; dismissListener turns a cancel into
            // onFeedbackCancelled and clears progressDialog.
            progressDialog.setOnCancelListener(dismissListener);
            progressDialog.setCancelable(true);
            progressDialog.show();

            Bundle bundle = getIntent().getExtras();
            RequestParams params = new RequestParams();
            // getFloat returns 0.0 when the timestamp extra is absent; the value travels as its
            // String.valueOf text, so 12.5f is sent as "12.5".
            content = new FeedbackContent(feedbackText, emailText, bundle.getFloat(Constants.FEEDBACK_TIMESTAMP));
            params.put("sessionToken", bundle.getString(Constants.SESSION_TOKEN));
            params.put("timestamp", String.valueOf(content.getTimestamp()));
            params.put("text", content.getText());
            params.put("reporterEmail", content.getEmail());
            params.put("screenName", screenName);

            String uploadUrl = bundle.getString(Constants.FEEDBACK_URL);
            ApiClient uploader = new ApiClient(uploadUrl);

            Log.d("TESTFAIRYSDK", "Sending feedback to:  " + uploadUrl);
            // A new callback object for each send; its methods read the activity's progressDialog
            // and content fields.
            uploader.sendFeedback(params, new FeedbackSendCallback());
        }

        private void hideKeyboard() {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the feedback field's window token; any failure is ignored, since sending
                // does not depend on the keyboard.
                imm.hideSoftInputFromWindow(findViewById(FEEDBACK_TEXT_ID).getWindowToken(), 0);
            } catch (Exception ex) {
            }
        }
    };


    private void saveEmail(String email) {
        // Null or empty emails are not written, so clearing the field never erases a stored
        // address.
        if (email == null || email.isEmpty()) {
            return;
        }
        try {
            // getPreferences keeps a preferences file private to this activity; commit writes
            // synchronously and its result is not checked.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The same key string is read in loadEmail; both must match for the email to be
            // prefilled.
            editor.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);
            editor.commit();
        } catch (Throwable ignored) {
            // SharedPreferences not available
        }
    }

    private String loadEmail() {
        try {
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            // Returns "" when nothing is stored or the preferences cannot be read, leaving the
            // field empty so its hint shows.
            return settings.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
        } catch (Throwable ignored) {
            // SharedPreferences not available
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The extras bundle and the options entry are required here; both are used without null
        // checks.
        options = (FeedbackOptions) bundle.getSerializable(Constants.FEEDBACK_OPTIONS);
        screenName = bundle.getString(Constants.SCREEN_NAME, "");
        // Storing the preset email first makes loadEmail below return it, so options override an
        // address saved earlier, while an empty preset keeps the saved one.
        saveEmail(options.getEmail());

        progressDialog = null;

        // setup window
        requestWindowFeature(Window.FEATURE_NO_TITLE); // no window title
        // ADJUST_RESIZE shrinks the layout when the keyboard opens, so the bottom-aligned button
        // bar stays visible above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        RelativeLayout mainLayout = new RelativeLayout(this);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(this);
        title.setId(TITLE_VIEW_ID);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(17);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setText(FEEDBACK_TITLE);
        title.setPadding(5, 10, 0, 15);
        title.setTextColor(Color.BLACK);
        mainLayout.addView(title);

        // setup button layout. assign ids to detect later
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // keep buttons at footer of the dialog
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setId(BUTTON_BAR_ID);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // cancel button in button layout
        Button cancelButton = new Button(this);
        // Weight 1.0 on both buttons splits the bar's width evenly between them.
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        cancelButton.setText(CANCEL_LABEL);
        cancelButton.setOnClickListener(cancelListener);
        buttonLayout.addView(cancelButton);

        // send button in button layout
        Button sendButton = new Button(this);
        sendButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        sendButton.setText(SEND_LABEL);
        sendButton.setOnClickListener(sendListener);
        buttonLayout.addView(sendButton);

        // add button layout to main layout
        mainLayout.addView(buttonLayout);

        LinearLayout.LayoutParams emailLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emailLayoutParams.setMargins(3, 3, 3, 0);
        EditText email = new EditText(this);
        email.setLayoutParams(emailLayoutParams);
        email.setTextSize(12);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint(EMAIL_HINT);
        email.setHintTextColor(Color.GRAY);
        email.setText(loadEmail());
        email.setId(EMAIL_ID);
        email.setTextColor(Color.BLACK);
        email.setBackgroundColor(Color.WHITE);
        // Hidden unless the options ask for it; the hidden field still exists, so sendListener
        // reads it and gets the loaded or empty email.
        email.setVisibility(View.GONE);
        if (options.isEmailVisible())
            email.setVisibility(View.VISIBLE);

        // feedback text field, fills the remaining space
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayoutParams.setMargins(3, 3, 3, 3);
        // This local named content hides the activity's content field, which is only set later in
        // sendListener.
        EditText content = new EditText(this);
        content.setLayoutParams(contentLayoutParams);
        content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.setTextSize(12);
        content.setGravity(Gravity.TOP);
        content.setHint(FEEDBACK_HINT);
        content.setHintTextColor(Color.GRAY);
        content.setText("");
        content.setId(FEEDBACK_TEXT_ID);
        content.setTextColor(Color.BLACK);
        content.setBackgroundColor(Color.WHITE);

        // add text view to main layout, align above buttons
        RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed between the title and the button bar, so the vertical layout below fills the
        // middle of the screen.
        messageLayoutParams.addRule(RelativeLayout.BELOW, title.getId());
        messageLayoutParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());
        messageLayoutParams.setMargins(5, 0, 5, 5);

        LinearLayout contentAndEmailLayout = new LinearLayout(this);
        contentAndEmailLayout.setLayoutParams(messageLayoutParams);
        contentAndEmailLayout.setOrientation(LinearLayout.VERTICAL);
        // The gray background shows through the 3-pixel margins around the white fields, drawing
        // thin borders.
        contentAndEmailLayout.setBackgroundColor(Color.GRAY);
        contentAndEmailLayout.addView(email);
        contentAndEmailLayout.addView(content);
        mainLayout.addView(contentAndEmailLayout);

        setContentView(mainLayout);
    }

}
