package com.lanviza.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.LanviZa;

/**
 * The example host app's main activity. In API mode it starts recording itself, pointed at the
 * server its launcher names (the replacement server in stubs/). In the app's instrumented form
 * (src/test/AndroidManifest.xml) WelcomeActivity is the launcher and starts this activity once the
 * tester is known; the injected hooks record the session then.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_SERVER_ENDPOINT = "serverEndpoint";
    public static final String APP_TOKEN = "EXAMPLE-APP-TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("LanviZa example");
        setContentView(text);

        String endpoint = getIntent().getStringExtra(EXTRA_SERVER_ENDPOINT);
        if (endpoint != null) {
            LanviZa.setServerEndpoint(endpoint);
            LanviZa.begin(this, APP_TOKEN);
            LanviZa.identify("example-user");
            LanviZa.addCheckpoint("ExampleStarted");
            LanviZa.setScreenName("Example");
        }
    }
}
