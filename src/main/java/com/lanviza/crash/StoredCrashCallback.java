package com.lanviza.crash;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

import java.io.File;

/**
 * Receives the upload of one stored crash report: once the server has it, the file is deleted so
 * that it is not sent again.
 */
final class StoredCrashCallback extends ResponseCallback {

    private final File file;

    /**
     * owner is the class that read the file, which has nothing more to do with the result.
     */
    StoredCrashCallback(Object owner, File file) {
        this.file = file;
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        file.delete();
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);
        Log.e("LanviZa", "Could not send " + file.getAbsolutePath() + ", it stays for a later start");
    }
}
