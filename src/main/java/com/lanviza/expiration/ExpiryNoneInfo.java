package com.lanviza.expiration;

import android.app.Activity;

/**
 * Code 101 without an upgrade or a dialog to show: the session is refused and nothing is shown.
 */
public class ExpiryNoneInfo extends ExpiredSessionHandler {

    @Override
    public void show(Activity activity) {
    }
}
