/*
 * Handles the server reply to resuming a session for a queued file's token. A readable reply
 * stores its endpointAddress for the token, puts the file back at the head and posts an upload run
 * at once, so that run sends the file directly. A failed or unparseable reply marks uploads
 * paused.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

import java.io.File;

import org.json.JSONObject;

final class ResumeSessionCallback
    extends ResponseCallback {
    private File file;
    private String token;
    private BackgroundUploader uploader;

    public ResumeSessionCallback(BackgroundUploader backgroundUploader, String token, File file) {
        uploader = backgroundUploader;
        this.file = file;
        this.token = token;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        Log.e("TESTFAIRYSDK", (new StringBuilder("Resumed session with token ")).append(token).append(" => ").append(response).toString());
        try {
            // getString throws if endpointAddress is absent, which lands in the catch; on that
            // path the file is not put back in the queue.
            String endpoint = (new JSONObject(response)).getString("endpointAddress");
            uploader.tokenEndpoints.put(token, endpoint);
            synchronized (uploader.lock) {
                uploader.pendingFiles.add(0, file);
            }
            uploader.handler.post(uploader.uploadTask);
            return;
        }
        catch (Exception exception) {
            Log.e("TESTFAIRYSDK", "Failed to process json response", exception);
            uploader.uploadPaused = true;
            return;
        }
    }

    @Override
    public final void onFailure(Throwable throwable, String response) {
        super.onFailure(throwable, response);
        Log.e("TESTFAIRYSDK", (new StringBuilder("Failed to start session ")).append(response).toString());
        // The file goes back to the head for the next upload, and uploads stay paused.
        synchronized (uploader.lock) {
            uploader.pendingFiles.add(0, file);
        }
        uploader.uploadPaused = true;
    }
}
