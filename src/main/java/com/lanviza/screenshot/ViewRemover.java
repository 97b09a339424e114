/*
 * Detaches the wrapped view from its current parent in restore(); ViewTreeRenderer wraps each
 * overlay it inserts over a surface, so restoring removes the overlay after drawing. Static
 * helpers Base64-encode data, directly or after an MD5 digest, without line wraps.
 */
package com.lanviza.screenshot;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ViewRemover implements Restorable {
    private View view;

    public ViewRemover(View v) {
        view = v;
    }

    @Override
    public void restore() {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
    }

    public ViewRemover() {
    }

    public static String toBase64(byte[] data) {
        String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        // A trailing newline, if present, is trimmed so the result is one line.
        if (encoded.endsWith("\n")) {
            encoded = encoded.substring(0, encoded.length() - 1);
        }
        return encoded;
    }

    private static String md5Base64(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data);
        String encoded = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        if (encoded.endsWith("\n")) {
            encoded = encoded.substring(0, encoded.length() - 1);
        }
        return encoded;
    }
}
