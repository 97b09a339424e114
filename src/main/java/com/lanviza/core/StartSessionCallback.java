/*
 * Handles the server reply to starting a session for an anonymous token. With status ok, the
 * token's queued files are renamed to the returned session token and an upload run is posted; that
 * run finds no endpoint for the new token and resumes the session. With status fail and code 101,
 * every queued anonymous file is deleted. Any other outcome, including a network failure or bad
 * JSON, marks uploads paused.
 */
package com.lanviza.core;

import android.util.Log;

import com.lanviza.http.ResponseCallback;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class StartSessionCallback extends ResponseCallback {
    private String token;
    private BackgroundUploader uploader;

    public StartSessionCallback(BackgroundUploader uploader, String token) {
        this.uploader = uploader;
        this.token = token;
    }

    @Override
    public final void onSuccess(String response) {
        super.onSuccess(response);
        Log.v("TESTFAIRYSDK", "Background uploader start session received: " + response);
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            // A response without a status field throws JSONException and is handled in the catch.
            if (status != null && status.equals("ok")) {
                String serverToken = json.getString("sessionToken");
                renameToServerToken(serverToken);
                // Posted only after renaming, so the next run takes the renamed head file.
                uploader.handler.post(uploader.uploadTask);
            } else if (status != null && status.equals("fail")) {
                Log.i("TESTFAIRYSDK", "Background uploader will not start a session");
                // A fail response without a code throws JSONException, which pauses uploads
                // through the catch.
                int code = json.getInt("code");
                if (code == 101) {
                    deleteAnonymousFiles();
                }

                uploader.uploadPaused = true;
            } else {
                Log.e("TESTFAIRYSDK", "Background uploader could not connect to server to start a session");
                uploader.uploadPaused = true;
            }
        } catch (JSONException e) {
            Log.e("TESTFAIRYSDK", "Background uploader could not parse json" + e);
            uploader.uploadPaused = true;
        }
    }

    @Override
    public final void onFailure(Throwable throwable, String response) {
        super.onFailure(throwable, response);
        Log.e("TESTFAIRYSDK", "Could not start session: " + response, throwable);
        uploader.uploadPaused = true;
    }

    private void deleteAnonymousFiles() {
        int deletedBytes = 0;
        int deletedCount = 0;
        synchronized (uploader.lock) {
            Iterator iterator = uploader.pendingFiles.iterator();
            while (iterator.hasNext()) {
                File file = (File) iterator.next();
                // Matches anonymous anywhere in the name, so the files of every anonymous token
                // are removed, not only this callback's token.
                if (file.getName().contains("anonymous")) {
                    deletedBytes += (int) file.length();
                    ++deletedCount;
                    file.delete();
                    iterator.remove();
                }
            }
        }

        Log.d("TESTFAIRYSDK", deletedCount + " files was deleted (total size : " + deletedBytes + ")");
        // Removes the deleted sizes from the pending total.
        uploader.pendingBytes -= (long) deletedBytes;
    }

    /**
     * Renames this session's queued files in place, keeping the counter suffix and queue position.
     * For example, lanviza-events.anonymous-1000.000002 with server token xyz becomes
     * lanviza-events.xyz.000002.
     */
    private void renameToServerToken(String serverToken) {
        Log.v("TESTFAIRYSDK", "Associating anonymous token " + token + " with server token " + serverToken);
        synchronized (uploader.lock) {
            // The trailing dot stops token anonymous-100 from matching files of anonymous-1000.
            String targetPrefix = "lanviza-events." + token + ".";
            for (int i = 0; i < uploader.pendingFiles.size(); ++i) {
                File file = (File) uploader.pendingFiles.elementAt(i);
                if (file.getName().startsWith(targetPrefix)) {
                    String newName = file.getParent() + "/lanviza-events." + serverToken + "." + file.getName().substring(targetPrefix.length());
                    Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newName);
                    // The queue entry is replaced with the new name whatever renameTo returns.
                    file.renameTo(new File(newName));
                    // Replacing at the same index keeps the queue order, so i still advances over
                    // every file.
                    uploader.pendingFiles.remove(i);
                    uploader.pendingFiles.add(i, new File(newName));
                }
            }
        }
    }
}
