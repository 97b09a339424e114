package com.lanviza.expiration;

import android.app.Activity;

import java.io.Serializable;

/**
 * What the server said when it refused a session start with code 101 (build expired). The core
 * keeps it until an activity is current and then shows it there; WelcomeActivity shows one it was
 * launched with (extra "expire").
 */
public abstract class ExpiredSessionHandler implements Serializable {

    public abstract void show(Activity activity);

    public void handle(Activity activity) {
        show(activity);
    }

    public void handleExpiration(Activity activity) {
        show(activity);
    }

    public void perform(Activity activity) {
        show(activity);
    }
}
