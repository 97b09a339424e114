package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The example host app's main activity. In the app's instrumented form (src/test/AndroidManifest.xml)
 * WelcomeActivity is the launcher and starts this activity once the tester is known.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("LanviZa example");
        setContentView(text);
    }
}
