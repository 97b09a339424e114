package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import com.lanviza.ResourceStrings;

/**
 * Activity that lets the tester enter and send feedback.
 */
public class ProvideFeedbackActivity5 extends Activity  {
    
    private static final String TITLE = "Feedback Form";
    private static final String SEND_LABEL = "Send";
    private static final String CANCEL_LABEL = "Cancel";
    private static final String FEEDBACK_HINT = "Please provide feedback here..";
    private static final String EMAIL_HINT = "Your email";
    private static final String SENDING_MESSAGE = "Sending Feedback..";
    /**
     * Key for the last used email. It lives in this activity's own preferences from
     * getPreferences, so other activities do not share it.
     */
    private static final String EMAIL_PREF_KEY = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";


    /**
     * FeedbackSendListener finds the fields by the literal values 1002 and 1003, so these ids must
     * stay in step with it.
     */
    private static final int TITLE_ID = 1000;
	private static final int BUTTON_BAR_ID = 1001;
	private static final int FEEDBACK_TEXT_ID = 1002;
    private static final int EMAIL_TEXT_ID = 1003;

	
    /**
     * True only between onResume and onPause. Because it is static, it reflects whichever instance
     * last resumed or paused.
     */
    public static boolean isVisible = false;

    private View.OnClickListener cancelListener = new FeedbackCancelListener(this);

    DialogInterface.OnCancelListener dialogCancelListener = new FinishOnCancelListener(this);

	private DialogInterface.OnDismissListener dismissListener;

    private View.OnClickListener sendListener;

    ProgressDialog progressDialog;

    public ProvideFeedbackActivity5() {
        new FinishOnDismissListener(this);
        sendListener = new FeedbackSendListener(this);
    }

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

    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns false when the intent has no extras or the flag is absent.
     */
    final boolean requiresEmail() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean(ResourceStrings.EXTRAS_REPORTER_EMAIL_REQUIRED, false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or empty input is not saved, so an earlier stored address is kept. Storage errors are
     * swallowed; sending does not depend on the saved value.
     */
    void saveEmail(String email) {
        try {
            if (email == null || email.isEmpty()) return;

            SharedPreferences preferences = getPreferences(0);
            SharedPreferences.Editor e = preferences.edit();
            e.putString(EMAIL_PREF_KEY, email);
            e.commit();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Returns "" when nothing is stored or reading fails, so the email field can always be filled.
     */
    private String loadEmail() {
        try {
            SharedPreferences preferences = getPreferences(0);
            return preferences.getString(EMAIL_PREF_KEY, "");
        } catch (Throwable t) {
            // ignore
        }

        return "";
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		progressDialog = null;
		
    	// This must come before setContentView, or requestWindowFeature throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Resizing keeps the bottom-aligned button bar above the soft keyboard.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.MATCH_PARENT));
		
		mainLayout.setBackgroundColor(0xFFFFFFFF);
		
		TextView tv = new TextView(this);
		tv.setId(TITLE_ID);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(17.f);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setText(TITLE);
		tv.setPadding(5, 10, 0, 15);
		tv.setTextColor(0xFF000000);
		mainLayout.addView(tv);

		LinearLayout.LayoutParams buttonParams;

		RelativeLayout.LayoutParams buttonBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																					  ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bar is pinned to the bottom, and the text area is placed between the title and this
		// bar.
		buttonBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		LinearLayout buttonBarWrapper = new LinearLayout(this);
		buttonBarWrapper.setId(BUTTON_BAR_ID);
		buttonBarWrapper.setLayoutParams(buttonBarParams);
		buttonBarWrapper.setOrientation(LinearLayout.HORIZONTAL);
		
		
		Button cb = new Button(this);
		// Equal weights of 1.0 give Cancel and Send half the bar each.
		buttonParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			1.0f );

		cb.setLayoutParams(buttonParams);
		cb.setText(CANCEL_LABEL);
		cb.setOnClickListener(cancelListener);
		buttonBarWrapper.addView(cb);

		Button sb = new Button(this);
		buttonParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			ViewGroup.LayoutParams.WRAP_CONTENT, 
			1.0f );

		sb.setLayoutParams(buttonParams);
		sb.setText(SEND_LABEL);
		sb.setOnClickListener(sendListener);
		
		buttonBarWrapper.addView(sb);
		
		mainLayout.addView(buttonBarWrapper);

		
		LinearLayout.LayoutParams emailParameters = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.WRAP_CONTENT);
		emailParameters.setMargins(3,3,3, 0);
		EditText et = new EditText(this);
		et.setLayoutParams(emailParameters);
		et.setTextSize(12.0f);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		et.setHint(EMAIL_HINT);
        // Prefilled with the last saved address, or empty.
        et.setText(loadEmail());
        et.setId(EMAIL_TEXT_ID);
		et.setTextColor(0xFF000000);
		et.setBackgroundColor(0xFFFFFFFF);
        // The field exists even when hidden, so the lookup by id in FeedbackSendListener still
        // finds it.
        et.setVisibility(View.GONE);
        if (requiresEmail()) {
		    et.setVisibility(View.VISIBLE);
        }

		

		LinearLayout.LayoutParams editTextParameters = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 
			ViewGroup.LayoutParams.MATCH_PARENT);
		editTextParameters.setMargins(3,3,3,3);
		EditText t = new EditText(this);
		t.setLayoutParams(editTextParameters);
		t.setTextSize(12.0f);
		t.setGravity(Gravity.TOP);
		t.setHint(FEEDBACK_HINT);
		t.setText("");
		t.setId(FEEDBACK_TEXT_ID);
		t.setTextColor(0xFF000000);
		t.setBackgroundColor(0xFFFFFFFF);


        RelativeLayout.LayoutParams editTextWrapperParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
        // BELOW and ABOVE depend on the ids set on the title and the bar. Without them the wrapper
        // would overlap both.
        editTextWrapperParams.addRule(RelativeLayout.BELOW, tv.getId());
        editTextWrapperParams.addRule(RelativeLayout.ABOVE, buttonBarWrapper.getId());
        editTextWrapperParams.setMargins(5, 0, 5, 5);

		LinearLayout editTextWrapper = new LinearLayout(this);
		editTextWrapper.setLayoutParams(editTextWrapperParams);
		editTextWrapper.setOrientation(LinearLayout.VERTICAL);
		// The grey shows through the field margins as a thin frame.
		editTextWrapper.setBackgroundColor(0xFF888888);

        editTextWrapper.addView(et);
		editTextWrapper.addView(t);
		
		mainLayout.addView(editTextWrapper);
		
		setContentView(mainLayout);
    }
}
