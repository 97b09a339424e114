/*
 * Runs one upload step on the handler thread: it takes the head of the queue under lock and hands
 * it to uploadFile, and does nothing when the queue is empty.
 */
package com.lanviza.core;

import android.util.Log;

import java.io.File;

final class UploadTask
    implements Runnable {
    private BackgroundUploader uploader;

    UploadTask(BackgroundUploader backgroundUploader) {
        uploader = backgroundUploader;
    }

    public final void run() {
        File file = null;
        synchronized (uploader.lock) {
            if (uploader.pendingFiles.size() > 0) {
                file = (File) uploader.pendingFiles.remove(0);
            }
        }
        if (file != null) {
            Log.v("TESTFAIRYSDK", (new StringBuilder("Uploading file ")).append(file.getAbsolutePath()).toString());
            uploader.uploadFile(file);
        }
    }
}
