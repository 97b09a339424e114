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
import android.view.KeyEvent;
import android.view.MotionEvent;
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

import com.lanviza.Messages;
import com.lanviza.DialogHelper;
import com.lanviza.crash.CrashReportStore;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.api.ApiClient;

import java.util.Timer;
import java.util.TimerTask;

public class ProvideFeedbackActivity2 extends Activity {
    private static final String TITLE = "Feedback Form";
    private static final String SEND_LABEL = "Send";
    private static final String CANCEL_LABEL = "Cancel";
    private static final String FEEDBACK_HINT = "Please provide feedback here..";
    private static final String EMAIL_HINT = "Your email";
    private static final String SENDING_MESSAGE = "Sending Feedback..";
    private static final int VIEW_TITLE_ID = 1000;
    private static final int BUTTON_BAR_ID = 1001;
    private static final int MESSAGE_INPUT_ID = 1002;
    private static final int EMAIL_INPUT_ID = 1003;

    ProgressDialog progressDialog;
    public static boolean isVisible = false;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("TESTFAIRYSDK", Messages.FEEDBACK_CANCELLED);
            ProvideFeedbackActivity2.this.finish();
        }
    };

    DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            ProvideFeedbackActivity2.this.finish();
        }
    };

    private DialogInterface.OnDismissListener dismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ProvideFeedbackActivity2.this.finish();
                }
            };

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        return super.dispatchKeyEvent(ev);
    }

    final boolean requiresEmail() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean(Messages.EXTRA_REQUIRE_EMAIL, false)) {
            return true;
        } else {
            return false;
        }
    }

    private void saveEmail(String email) {
        if (email == null || email.isEmpty()) {
            return;
        }

        try {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", email);
            ed.commit();
        } catch (Throwable t) {

        }
    }

    private String loadEmail() {
        try {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            return prefs.getString("pbz.grfgsnvel.srrqonpxErcbegreRznvy", "");
        } catch (Throwable t) {
            return "";
        }
    }

    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText input = findViewById(MESSAGE_INPUT_ID);
            final String message = input.getText().toString();

            EditText emailInput = findViewById(EMAIL_INPUT_ID);
            final String email = emailInput.getText().toString();

            if (message.isEmpty() || (requiresEmail() && (email.isEmpty() || !CrashReportStore.isValidEmail(email)))) {
                AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(ProvideFeedbackActivity2.this);
                if (message.isEmpty()) {
                    dialogBuilder.setTitle("Can't send an empty message, please type something.");
                } else if (email.isEmpty()) {
                    dialogBuilder.setTitle("Please enter your email address.");
                } else if (!CrashReportStore.isValidEmail(email)) {
                    dialogBuilder.setTitle("Invalid email address, try again.");
                }
                dialogBuilder.setCancelable(true);
                AlertDialog dialog = dialogBuilder.create();

                if (!ProvideFeedbackActivity2.this.isFinishing())
                    dialog.show();

                return;
            }

            saveEmail(email);

            hideKeyboard();

            progressDialog = new ProgressDialog(ProvideFeedbackActivity2.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(SENDING_MESSAGE);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(cancelDialogListener);
            progressDialog.setCancelable(true);

            progressDialog.show();

            Bundle extras = getIntent().getExtras();
            RequestParams params = new RequestParams();
            params.put("sessionToken", extras.getString(Messages.EXTRA_SESSION_TOKEN));
            params.put("text", message);
            params.put("timestamp", String.valueOf(extras.getFloat(Messages.EXTRA_TIMESTAMP)));
            if (requiresEmail()) {
                params.put("reporterEmail", email);
            }

            String endpoint = extras.getString(Messages.EXTRA_UPLOAD_URL);
            ApiClient client = new ApiClient(endpoint);

            Log.d("TESTFAIRYSDK", "Sending feedback to:  " + endpoint);
            client.sendFeedback(params, new ResultHandler());
        }

        final class ResultHandler extends ResponseCallback {
            @Override
            public void onSendStarted() {
                super.onSendStarted();
                getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
            }

            @Override
            public void onSendSucceeded(String response) {
                super.onSendSucceeded(response);
                showSendResult(true);
            }

            @Override
            public void onSendFailed(Throwable error, String response) {
                super.onSendFailed(error, response);
                showSendResult(false);
            }


            private void showSendResult(boolean success) {
                getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, Window.PROGRESS_VISIBILITY_OFF);
                if(progressDialog != null) {
                        DialogHelper.dismissDialog(progressDialog);
                        progressDialog = null;

                    AlertDialog.Builder dialogBuilder = DialogHelper.createBuilder(ProvideFeedbackActivity2.this);

                    dialogBuilder.setTitle(success ? "\u2713 Sent!" : "Oops! Something went wrong, Pleas check your internet connection.");
                    final AlertDialog dialog = dialogBuilder.create();

                    if (!ProvideFeedbackActivity2.this.isFinishing())
                        dialog.show();

                    if (!success) {
                        Log.d("TESTFAIRYSDK", Messages.FEEDBACK_FAILED);
                        return;
                    }

                    Log.d("TESTFAIRYSDK", Messages.FEEDBACK_SENT);

                    final Timer timer = new Timer();

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            DialogHelper.dismissDialog(dialog);
                                ProvideFeedbackActivity2.this.finish();
                            timer.cancel();
                        }
                    }, 2500);
                }
            }
        }

        private void hideKeyboard() {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View input = findViewById(MESSAGE_INPUT_ID);
                imm.hideSoftInputFromWindow((input).getWindowToken(), 0);
            } catch (Exception e) {
                // if fails, keyboard will remain open and that's ok
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = null;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RelativeLayout view = new RelativeLayout(this);
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setId(VIEW_TITLE_ID);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextSize(17);
        title.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setText(TITLE);
        title.setPadding(5, 10, 0, 15);
        title.setTextColor(Color.BLACK);
        view.addView(title);

        RelativeLayout.LayoutParams buttonBarLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setId(BUTTON_BAR_ID);
        buttonBar.setLayoutParams(buttonBarLayoutParams);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        Button cancelButton = new Button(this);
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cancelButton.setText(CANCEL_LABEL);
        cancelButton.setOnClickListener(cancelListener);
        buttonBar.addView(cancelButton);

        Button sendButton = new Button(this);
        sendButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sendButton.setText(SEND_LABEL);
        sendButton.setOnClickListener(sendListener);
        buttonBar.addView(sendButton);

        view.addView(buttonBar);

        LinearLayout.LayoutParams emailLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emailLayoutParams.setMargins(3, 3, 3, 0);

        EditText emailInput = new EditText(this);
        emailInput.setLayoutParams(emailLayoutParams);
        emailInput.setTextSize(12);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setHint(EMAIL_HINT);
        emailInput.setText(loadEmail());
        emailInput.setId(EMAIL_INPUT_ID);
        emailInput.setTextColor(Color.BLACK);
        emailInput.setBackgroundColor(Color.WHITE);
        emailInput.setVisibility(View.GONE);

        if (requiresEmail()) {
            emailInput.setVisibility(View.VISIBLE);
        }

        LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        inputLayoutParams.setMargins(3, 3, 3, 3);
        EditText editText = new EditText(this);
        editText.setLayoutParams(inputLayoutParams);
        editText.setTextSize(12);
        editText.setGravity(Gravity.TOP);
        editText.setHint(FEEDBACK_HINT);
        editText.setText("");
        editText.setId(MESSAGE_INPUT_ID);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        containerLayoutParams.addRule(RelativeLayout.BELOW, title.getId());
        containerLayoutParams.addRule(RelativeLayout.ABOVE, buttonBar.getId());
        containerLayoutParams.setMargins(5, 0, 5, 5);
        LinearLayout inputContainer = new LinearLayout(this);
        inputContainer.setLayoutParams(containerLayoutParams);
        inputContainer.setOrientation(LinearLayout.VERTICAL);
        inputContainer.setBackgroundColor(Color.GRAY);
        inputContainer.addView(emailInput);
        inputContainer.addView(editText);

        view.addView(inputContainer);

        setContentView(view);
    }
}
