/*
 * Handles the reply to sending one event file: on success the file is counted as sent, deleted,
 * and the next upload run is posted; on failure it is requeued at the head.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

import java.io.File;

final class FileUploadCallback extends ResponseCallback {
    private File file;
    private BackgroundUploader uploader;

    public FileUploadCallback(BackgroundUploader backgroundUploader, File file) {
        uploader = backgroundUploader;
        this.file = file;
    }

    @Override
    public final void onSuccess(String response) {
        Log.d("TESTFAIRYSDK", "Success sending events to server, continuing to next file in queue");
        super.onSuccess(response);
        // The length is read before delete, since a deleted file reports a length of 0.
        uploader.sentBytes = uploader.sentBytes + file.length();
        file.delete();
        // A 1 ms delay moves on to the next queued file almost at once.
        uploader.handler.postDelayed(uploader.uploadTask, 1L);
    }

    @Override
    public final void onFailure(Throwable throwable, String response) {
        // The file is requeued at the head but no further run is posted, so the queue stops here
        // until the next upload.
        super.onFailure(throwable, response);
        Log.e("TESTFAIRYSDK", (new StringBuilder("Could not send ")).append(file.getAbsolutePath()).append(" to server endpoint").toString());
        synchronized (uploader.lock) {
            uploader.pendingFiles.add(0, file);
        }
    }
}
