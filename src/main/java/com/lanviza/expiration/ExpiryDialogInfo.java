package com.lanviza.expiration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanviza.DialogHelper;

/**
 * The server's expiry dialog: its title and the label of its one button, which exits the app.
 * The action the server names with it is kept as given.
 */
public class ExpiryDialogInfo extends ExpiredSessionHandler {

    private String title;
    private String button;
    private String action;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getButton() {
        return button;
    }

    public void setButton(String button) {
        this.button = button;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = DialogHelper.createBuilder(activity);
                builder.setTitle(title);
                builder.setCancelable(false);
                builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });
                builder.show();
            }
        });
    }
}
