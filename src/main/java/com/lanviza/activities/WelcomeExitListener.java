/*
 * Dialog button handler that ends the welcome activity: it closes the clicked dialog through
 * DialogHelper and then finishes the activity it was built with.
 */
package com.lanviza.activities;

import android.content.DialogInterface;

import com.lanviza.DialogHelper;

final class WelcomeExitListener implements DialogInterface.OnClickListener {
    private WelcomeActivity3 activity;

    WelcomeExitListener(WelcomeActivity3 activity) {
        this.activity = activity;
    }

    /**
     * Exit closes the dialog first, then finishes the welcome activity.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogHelper.dismissDialog(dialog);

        activity.finish();
    }

}
