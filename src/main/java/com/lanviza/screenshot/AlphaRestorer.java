/*
 * Records a view's alpha when built and writes it back in restore(); ViewTreeRenderer builds one
 * before zeroing the alpha of each view whose id is in its hidden set, so restoring shows the view
 * again. A static helper reports whether the active network is connected.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class AlphaRestorer implements Restorable {
    private View view;
    private float originalAlpha;

    public AlphaRestorer(View v) {
        view = v;
        originalAlpha = v.getAlpha();
    }

    @Override
    public void restore() {
        view.setAlpha(originalAlpha);
    }

    public AlphaRestorer() {
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable ignored) {
            // Any failure, such as a missing system service, reads as not connected.
            return false;
        }
    }
}
