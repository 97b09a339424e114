/*
 * Handles the reply to the resume-session request sendFile makes for a token with no known
 * endpoint. On success it stores the endpointAddress field under the token, puts the file back at
 * the head of the queue and posts the upload task, so the next run uploads it through sendFile's
 * known-endpoint branch.
 */
package com.lanviza.events;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

import java.io.File;

import org.json.JSONObject;

final class ResumeSessionCallback extends ResponseCallback {
    private BackgroundUploader uploader;
    private File pendingFile;
    private String token;

    public ResumeSessionCallback(BackgroundUploader uploader, String token, File file) {
        this.uploader = uploader;
        this.pendingFile = file;
        this.token = token;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        Log.e("TESTFAIRYSDK", "Resumed session with token " + this.token + " => " + "" + response);

        try {
            JSONObject json = new JSONObject(response);
            String endpoint = json.getString("endpointAddress");
            this.uploader.endpointByToken.put(this.token, endpoint);
            synchronized (this.uploader.lock) {
                this.uploader.pendingFiles.add(0, this.pendingFile);
            }
            // Posted only after the requeue, so the run finds this file at the head.
            this.uploader.handler.post(this.uploader.uploadTask);
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Failed to process json response", e);
            this.uploader.sessionFailed = true;
        }
    }

    @Override
    public final void onFailure(Throwable error, String response) {
        super.onFailure(error, response);
        Log.e("TESTFAIRYSDK", "Failed to start session " + response);
        // Marks the session failed. The file goes back to the head for the next upload.
        synchronized (this.uploader.lock) {
            // Unlike the success path, no run is posted, so the file waits for the next scheduled
            // upload.
            this.uploader.pendingFiles.add(0, this.pendingFile);
        }
        this.uploader.sessionFailed = true;
    }
}
