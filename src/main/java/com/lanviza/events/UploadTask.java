/*
 * Runs on the uploader's handler thread and handles at most one file per run: it takes the head of
 * pendingFiles under the shared lock, then processes it outside the lock, so callbacks can requeue
 * files meanwhile.
 */
package com.lanviza.events;

import android.util.Log;

import java.io.File;

final class UploadTask implements Runnable {
    UploadTask(BackgroundUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        File file = null;
        synchronized (this.uploader.lock) {
            if (this.uploader.pendingFiles.size() > 0) {
                file = (File) this.uploader.pendingFiles.remove(0);
            }
        }
        if (file != null) {
            Log.v("TESTFAIRYSDK", "Uploading file " + file.getAbsolutePath());
            this.uploader.processFile(file);
        }
    }

    private BackgroundUploader uploader;
}
