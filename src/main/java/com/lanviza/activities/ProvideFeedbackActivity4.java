package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.Constants;

public class ProvideFeedbackActivity4 extends Activity {

    private static final String TITLE_TEXT = "Feedback Form";
    private static final String SEND_LABEL = "Send";
    private static final String CANCEL_LABEL = "Cancel";
    private static final String FEEDBACK_HINT = "Please provide feedback here..";
    private static final String EMAIL_HINT = "Your email";
    private static final String SENDING_MESSAGE = "Sending Feedback..";

    private static final int VIEW_TITLE_ID = 1000;
    private static final int BUTTON_ROW_ID = 1001;
    static final int FEEDBACK_TEXT_ID = 1002;
    static final int EMAIL_TEXT_ID = 1003;

    ProgressDialog sendingDialog;

    public static boolean resumed = false;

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

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        return result;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = super.dispatchKeyEvent(event);

        return result;
    }

    private View.OnClickListener cancelListener = new CancelClickListener(this);

    private DialogInterface.OnDismissListener dismissListener =  new FinishOnDismissListener(this);
    DialogInterface.OnCancelListener cancelDialogListener = new FinishOnCancelListener(this);


    final boolean isEmailRequired() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean(Constants.EXTRA_EMAIL_REQUIRED, false)) {
            return true;
        } else
            return false;
    }


    void saveEmail(String email) {
        if (email == null || email.isEmpty())
            return;

        try {

            SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String key = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
            editor.putString(key, email);
            editor.commit();
        } catch (Throwable e) {
        }
    }


    private String loadEmail() {

        try {
            SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
            String key = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
            String email = sp.getString(key, "");

            return email;
        } catch (Throwable e) {
            return "";
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendingDialog = null;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        layout.setBackgroundColor(Color.WHITE);

        TextView view = new TextView(this);
        view.setId(VIEW_TITLE_ID);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextSize(17);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setText(TITLE_TEXT);
        view.setPadding(5, 10, 0, 15);
        view.setTextColor(Color.BLACK);

        layout.addView(view);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setId(BUTTON_ROW_ID);
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        {
            Button button = new Button(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button.setText(CANCEL_LABEL);
            button.setOnClickListener(cancelListener);
            linearLayout.addView(button);
        }

        {
            Button button = new Button(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button.setText(SEND_LABEL);
            button.setOnClickListener(sendListener);
            linearLayout.addView(button);
        }


        layout.addView(linearLayout);

        // Prepare Email input, visible only when an email is required.
        LinearLayout.LayoutParams emailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        emailParams.setMargins(3, 3, 3, 0);

        EditText emailText = new EditText(this);
        emailText.setLayoutParams(emailParams);
        emailText.setTextSize(12);
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailText.setHint(EMAIL_HINT);
        // restore the last used email
        String emailFromCache = loadEmail();
        emailText.setText(emailFromCache);
        emailText.setId(EMAIL_TEXT_ID);
        emailText.setTextColor(Color.BLACK);
        emailText.setBackgroundColor(Color.WHITE);
        emailText.setVisibility(View.GONE);

        if (isEmailRequired()) {
            emailText.setVisibility(View.VISIBLE);
        }

        // Prepare Feedback TextView
        LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        feedbackParams.setMargins(3, 3, 3, 3);

        EditText editText = new EditText(this);
        editText.setLayoutParams(feedbackParams);
        editText.setTextSize(12);
        editText.setGravity(Gravity.TOP);
        editText.setHint(FEEDBACK_HINT);
        editText.setText("");
        editText.setId(FEEDBACK_TEXT_ID);
        editText.setTextColor(Color.BLACK);
        editText.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.BELOW, view.getId());
        params2.addRule(RelativeLayout.ABOVE, linearLayout.getId());
        params2.setMargins(5, 0, 5, 5);

        LinearLayout editTexts = new LinearLayout(this);
        editTexts.setLayoutParams(params2);
        editTexts.setOrientation(LinearLayout.VERTICAL);
        editTexts.setBackgroundColor(Color.GRAY);

        editTexts.addView(emailText);
        editTexts.addView(editText);

        layout.addView(editTexts);

        setContentView(layout);
    }


    private View.OnClickListener sendListener = new SendFeedbackClickListener(this);
}
