/*
 * Uploads saved event files whose names start with the lanviza-events prefix from the app's files
 * directory, taking one queued file per run of uploadNext on a background handler thread. The
 * constructor loads matching files oldest-first into a shared queue guarded by lock, and
 * scheduleUpload posts uploadNext, which removes the queue head and routes it by the token parsed
 * from its name. An anonymous token first starts a server session and renames its files to the
 * returned token. A server token is either sent to an endpoint already cached for it or resumed to
 * learn that endpoint. The callbacks put files back at the queue head or set paused, and a
 * successful send deletes the file and posts the next run.
 */
package com.lanviza.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.SessionConfig;
import com.lanviza.StringConstants;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseCallback;
import com.lanviza.api.ApiClient;
import com.lanviza.network.NetworkUtils;
import com.lanviza.util.FileUtils;
import com.lanviza.session.SessionInfo;
import com.lanviza.util.PrefixFileFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class BackgroundUploader {
	/**
	 * The same prefix filters files in loadPendingFiles and builds new names in
	 * renameAnonymousFiles; extractToken expects it followed by a dot.
	 */
	private static final String EVENT_FILE_PREFIX = "lanviza-events";

	/**
	 * Holds File objects oldest-first, and index 0 is the next to upload; the callbacks put files
	 * back at index 0 so they are retried before newer ones.
	 */
	private Vector pendingFiles = new Vector();
	private JSONObject metadata;
	private File storageDir;
	private SessionInfo sessionConfig;
	
	/**
	 * Set to the loaded total by loadPendingFiles and reduced when anonymous files are deleted,
	 * while sentBytes grows by each file sent.
	 */
	private long pendingBytes = 0;
	private long sentBytes = 0;
	
    /**
     * Guards pendingFiles between the handler thread and the network callbacks.
     */
    private Object lock = new Object();
    
    public final int pendingCount() {
    	return pendingFiles.size();
    }
    
    private long getSentBytes() { // unused
    	return sentBytes;
    }
    
    private long getPendingBytes() { // unused
    	return pendingBytes;
    }

    private boolean isQueueEmpty() {
        return (pendingFiles.size() == 0);
    }

    private boolean isPaused() {
        return paused;
    }

	/**
	 * With a null files directory the queue is not loaded and no handler is created, so handler
	 * stays null.
	 */
	public BackgroundUploader(Context ctx, SessionInfo config) {

        metadata = config.getDeviceData();
        this.sessionConfig = config;

		this.storageDir = ctx.getFilesDir();
		Log.d("TESTFAIRYSDK", "BackgroundUploader: persistentPath=" + this.storageDir);

		if (this.storageDir != null) {

            loadPendingFiles();

			final HandlerThread handlerThread = new HandlerThread("lanviza-background-uploader", 1);
			handlerThread.start();

            handler = new Handler(handlerThread.getLooper());

        }
	}

    /**
     * Leaves storageDir, sessionConfig and handler null, so members that use them throw
     * NullPointerException on this instance.
     */
    public BackgroundUploader() {}

    /**
     * Orders files by ascending lastModified; times 500 and 900 give -1, so the older file sorts
     * first. Comparing instead of subtracting avoids overflow when narrowing a long difference to
     * int.
     */
    private Comparator byModifiedTime = new Comparator() {
        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            File lhs = (File) lhsObj;
            File rhs = (File) rhsObj;
            long lhsTime = lhs.lastModified();
            long rhsTime = rhs.lastModified();
            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
        }
    };

    /**
     * Sorts in place; if sorting throws, each file's path and time is logged and the array is
     * returned in whatever order the sort left it.
     */
    private File[] sortByModified( File[] array ) {
        try {
            Arrays.sort(array, byModifiedTime);
        }
        catch (Exception e) {
            Log.e("TESTFAIRYSDK", "Exception while sorting these files:");
            for (File file : array) {
                Log.e("TESTFAIRYSDK", "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return array;
    }

    /**
     * A null listing from an unreadable directory returns early, leaving the queue and byte
     * counters as they were; otherwise the queue is replaced and the counters restart from the
     * files found.
     */
    private void loadPendingFiles() {
        File files[] = storageDir.listFiles(new PrefixFileFilter(EVENT_FILE_PREFIX));
        if (files == null) {
            return;
        }

        files = sortByModified(files);

        pendingFiles = new Vector();
        long totalSize = 0;
        for (File file : files) {
            Log.d("TESTFAIRYSDK", "Found file: " + file + ": " + file.length() + " bytes");
            totalSize += file.length();
            pendingFiles.add(file);
        }
        Log.v("TESTFAIRYSDK", "Total of " + totalSize + " bytes are waiting to be sent");

        sentBytes = 0;
        pendingBytes = totalSize;
    }

    /**
     * Maps a server session token to the upload endpoint returned by resumeSession. ResumeCallback
     * fills it and sendFile reads it, so a token is resumed only until one resume succeeds.
     */
    private HashMap endpointByToken = new HashMap();
	
	/**
	 * Takes the head under lock but processes it outside, so network setup does not hold the lock;
	 * an empty queue ends the chain of runs.
	 */
	private Runnable uploadNext = new Runnable() {
		@Override
		public void run() {

            File file = null;
            synchronized (lock) {
                if (pendingFiles.size() > 0) {
                    file = (File) pendingFiles.remove(0);
                }
            }
                
            if (file != null) {
        		Log.v("TESTFAIRYSDK", "Uploading file " + file.getAbsolutePath());
        		processFile(file);
            }
        }
	};

    /**
     * A token such as "anonymous-1000" yields the start time "1000", since substring(10) skips
     * "anonymous-". A non-numeric rest throws NumberFormatException, which processFile catches.
     */
    private void uploadAnonymous(File file) {

        String token = extractToken(file);

        // skip the "anonymous-" prefix
        String timestamp = token.substring(10);
        Log.v("TESTFAIRYSDK", "Found an anonymous disk event file to be uploaded: " + token + ", with start time " + timestamp);

        // convert it to normal sessions when sending
        long startTimestamp = Long.valueOf(timestamp);

        // Runs before the file is put back, so the scan covers only the files still queued plus
        // this one as fallback.
        long duration = computeDuration(startTimestamp, file, token);

        SessionConfig userConfig = sessionConfig.getSessionStore();

        // build a session unique string
        String sessionUuid = SessionConfig.getTesterId() + "-" + userConfig.getProjectId() + "-" + userConfig.getBuildId() + "-" + userConfig.getSecret();

        RequestParams params = new RequestParams();
        params.put(StringConstants.PARAM_SESSION_UUID, sessionUuid);
        params.put(StringConstants.PARAM_START_TIME, timestamp);
        params.put("duration", String.valueOf(duration));
        params.put(StringConstants.PARAM_METADATA, metadata.toString());
        params.put(StringConstants.PARAM_API_VERSION, "2");
        params.put("isOffline", "1"); // since this is offline upload
        // Pass the current state of the user's WiFi
        String wifiStatus = NetworkUtils.isWifiEnabled() ? "on" : "off";
        params.put("wifi", wifiStatus);
        params.put(StringConstants.PARAM_SDK_VERSION, "20160501-6688cdf");

        // The file returns to the head before the session starts, so after StartSessionCallback
        // renames it, the next uploadNext takes it under the server token.
        synchronized (lock) {
            pendingFiles.add(0, file);
        }
        new ApiClient(userConfig.getServerEndpoint()).startSession(params, new StartSessionCallback(token));

    }

    /**
     * Scans from the tail, where the newest file for the token sits because the queue is
     * oldest-first. Example: start 1000 and newest file modified at 61000 give 60000. lastModified
     * returns 0 for a missing file, which leaves the duration at 0.
     */
    private long computeDuration(long timestamp, File lastFile, String token) {
        // find the last pending file with this token
        File lastModified = null;
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            File current = (File) pendingFiles.get(i);
            String currentToken = extractToken(current);
            if (currentToken.equals(token)) {
                lastModified = (File) pendingFiles.get(i);
                break;
            }
        }

        if (lastModified == null) {
            lastModified = lastFile;
        }

        long lastTimestamp = lastModified.lastModified();

        long duration = 0;
        if (lastTimestamp > 0) {
            duration = lastTimestamp - timestamp;
        }

        return duration;
    }

    /**
     * Same tail-first scan as computeDuration, returning the newest queued file for the token or
     * null when none matches.
     */
    private File findFileByToken(String token) {

        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            File current = (File) pendingFiles.get(i);
            String currentToken = extractToken(current);
            if (currentToken.equals(token)) {
                return (File) pendingFiles.get(i);
            }
        }

        return null;
    }

	/**
	 * Matching on the absolute path with a leading slash anchors the delimiter to the start of a
	 * file name, and lastIndexOf ignores earlier occurrences in directory names.
	 */
	private static String extractToken(File file) {
		String name = file.getAbsolutePath();
		
		String MAGIC_DELIM = "/lanviza-events.";
		int tb = name.lastIndexOf(MAGIC_DELIM);
		
		if (tb >= 0) {
			int begin = tb + MAGIC_DELIM.length();
			
			// The token ends at the first '.' after the prefix, so ".../lanviza-events.abc.1"
			// gives "abc". A name that doesn't match gives null.
			int end = name.indexOf('.', begin);
			
			if (end > 0) {
				String token = name.substring(begin, end);
				return token;
			}
		}
		
		Log.e("TESTFAIRYSDK", "Could not parse token from " + name);
		
		return null;
	}

    /**
     * Captures the full printStackTrace output, header line included, as a string.
     */
    public static String stackTraceOf(Throwable exception) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        exception.printStackTrace(pw);

        String stackTrace = sw.toString();
        return stackTrace;
    }

    /**
     * "a\nb" gives "a"; a string without a newline is returned whole.
     */
    public static String firstLine(String str) {
        int p = str.indexOf('\n');
        if (p >= 0) {
            return str.substring(0, p);
        } else {
            return str;
        }
    }

    /**
     * Writes one element per line using its toString, with no exception header unlike
     * stackTraceOf.
     */
    public static String formatStackTrace(StackTraceElement[] elements) {
        StringWriter sw = new StringWriter();
        PrintWriter printWriter = new PrintWriter(sw);

        printStackTrace(elements, printWriter);

        String stackTrace = sw.toString();
        return stackTrace;
    }

    public static void printStackTrace(StackTraceElement[] elements, PrintWriter writer) {
        for (StackTraceElement element : elements) {
            writer.println(element);
        }
    }

    /**
     * Carries a file already removed from the queue while its session is resumed. On success the
     * endpoint is cached and the file goes back to the head, so the posted uploadNext sends it
     * directly through sendFile.
     */
    final class ResumeCallback extends ResponseCallback {
    	
		private File file;
		private String token;

        public ResumeCallback(String t, File f) {
			this.file = f;
			this.token = t;
		}
				
		@Override
		public void onSuccess(String result) {

			super.onSuccess(result);

			Log.e("TESTFAIRYSDK", "Resumed session with token " + token + " => " + result);
		
			try {
				JSONObject json = new JSONObject(result);
				
				String endpoint = json.getString("endpointAddress");
				endpointByToken.put(token, endpoint);

                synchronized (lock) {
                    pendingFiles.add(0, file);
                }

				// start uploading files to this token
				handler.post(uploadNext);
				
			} catch (Exception e) {
				Log.e("TESTFAIRYSDK", "Failed to process json response", e);

                paused = true;
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			
			super.onFailure(error, content);

			Log.e("TESTFAIRYSDK", "Failed to start session " + content);

            synchronized (lock) {
                // The file goes back to the head, so a later scheduleUpload resumes it again.
                pendingFiles.add(0, file);
            }

            paused = true;
		}
	}
	
	private Handler handler;

    private boolean paused = false;

    /**
     * Handles the reply to startSession for an anonymous token. "ok" renames that token's files
     * and posts uploadNext; "fail" with code 101 deletes every anonymous file; other statuses,
     * parse errors and failures set paused.
     */
    final class StartSessionCallback extends ResponseCallback {
		private String token;

        public StartSessionCallback(String t) {
			this.token = t;
		}
				
		@Override
		public void onSuccess(String result) {

			super.onSuccess(result);

			Log.v("TESTFAIRYSDK", "Background uploader start session received: " + result);
				
			try {
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");

				if (status != null && status.equals("ok")) { // server allow this upload
                    String serverToken = json.getString("sessionToken");
                    renameAnonymousFiles(serverToken);

					// start uploading files to this token
					handler.post(uploadNext);

                } else if (status != null && status.equals("fail")){ // can't be uploaded

                    Log.i("TESTFAIRYSDK", "Background uploader will not start a session");

                    int code = json.getInt("code");
                    if(code == 101){

                        deleteAnonymousFiles();

                    }

                    paused = true;

				} else {

                    Log.e("TESTFAIRYSDK", "Background uploader could not connect to server to start a session");

                    paused = true;
                }

            } catch (JSONException e) {
                Log.e("TESTFAIRYSDK", "Background uploader could not parse json" + e);

                paused = true;
            }
		}

        /**
         * This method will remove all files having the name 'anonymous'
         */
        private void deleteAnonymousFiles(){
            // Matches "anonymous" anywhere in a name, so files of every anonymous token go, not
            // just this callback's. Removing through the iterator keeps iteration valid.
            int total = 0;
            int counter = 0;
            synchronized (lock){
                Iterator<File> pendingFilesIterator = pendingFiles.iterator();
                while (pendingFilesIterator.hasNext()) {
                    File file = pendingFilesIterator.next();
                    if(file.getName().contains("anonymous")){
                        total += file.length();
                        counter++;
                        file.delete();
                        pendingFilesIterator.remove();
                    }
                }
            }

            Log.d("TESTFAIRYSDK", counter + " files was deleted (total size : " + total + ")");

            pendingBytes -= total;
        }

        private void renameAnonymousFiles(String serverToken) {

			Log.v("TESTFAIRYSDK", "Associating anonymous token " + token + " with server token " + serverToken);
			synchronized (lock) {
				
				// The trailing dot keeps "anonymous-1" from matching files of "anonymous-10".
				String prefix = EVENT_FILE_PREFIX + "." + token + ".";
				int index = 0;
				while (index < pendingFiles.size()) {
					File file = (File) pendingFiles.elementAt(index);					
					String fileName = file.getName();
					
					if (fileName.startsWith(prefix)) {
						// For example, lanviza-events.anonymous-1000.3 becomes
						// lanviza-events.<serverToken>.3, keeping its suffix.
						String newFileName = file.getParent() + "/" + EVENT_FILE_PREFIX + "." + serverToken + "." + fileName.substring(prefix.length());
						Log.v("TESTFAIRYSDK", "Found matching event file, renaming to " + newFileName);

						file.renameTo(new File(newFileName));
						// Replacing the entry at the same index keeps queue order, so the renamed
						// head is still uploaded first.
						pendingFiles.remove(index);
						pendingFiles.add(index, new File(newFileName));
					}
					index++;
				}
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);

			Log.e("TESTFAIRYSDK", "Could not start session: " + content, error);

            paused = true;
		}
	}

	/**
	 * Reads the whole file into memory before sending. Without a cached endpoint the file is
	 * handed to ResumeCallback, which requeues it, rather than sent.
	 */
	private void sendFile(File file) throws IOException {
		
		String token = extractToken(file);
		
		if (endpointByToken.containsKey(token)) {

			// if we already know the endpoint, simply upload the file
			String endpoint = (String) endpointByToken.get(token);
			
			String data = FileUtils.readFile(file);
			Log.v("TESTFAIRYSDK", "Sending persistent file to endpoint " + endpoint);
			ApiClient client = new ApiClient(endpoint);
			client.sendEvents("20160501-6688cdf", token, data, new SendFileCallback(file));

		} else {
			Log.d("TESTFAIRYSDK", "Resuming session for token " + token);

			// if we don't know the endpoint, first resume the session
			RequestParams params = new RequestParams();
			params.put("sessionToken", token);
			
			SessionConfig userConfig = sessionConfig.getSessionStore();
			ApiClient client = new ApiClient(userConfig.getServerEndpoint());
			client.resumeSession(params, new ResumeCallback(token, file));
		}
	}

	/**
	 * Catching Throwable covers a null token from an unparsable name as well as I/O errors; the
	 * run then ends with the file out of the queue.
	 */
	private void processFile(File file) {
		try {
			String token = extractToken(file);
			boolean isAnonymous = token.startsWith("anonymous-");
			
			if (isAnonymous) {
                uploadAnonymous(file);
            } else {
                sendFile(file);
            }
		} catch (Throwable t) {
			Log.e("TESTFAIRYSDK", "Exception while reading " + file.getAbsolutePath(), t);
		}
	}

	
	/**
	 * Deletes a file only after the server accepts it and chains the next run; a failure puts the
	 * file back at the head without posting, so uploading stops until scheduleUpload.
	 */
	final class SendFileCallback extends ResponseCallback {
		
		private File file;
				
		public SendFileCallback(File f) {
			this.file = f;
		}
				
		@Override
		public void onSuccess(String result) {
			
			Log.d("TESTFAIRYSDK", "Success sending events to server, continuing to next file in queue");
			super.onSuccess(result);
			// Reads the length before the delete, since a deleted file reports length 0.
			sentBytes += file.length();
			
			file.delete();
			
			// if sent successfully, continue to next pending file
			handler.postDelayed(uploadNext, 1);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);

			Log.e("TESTFAIRYSDK", "Could not send " + file.getAbsolutePath() + " to server endpoint");
			
            synchronized (lock) {
                pendingFiles.add(0, file);
            }

			// Do not retry, call scheduleUpload() to retry again
		}
	}

	/**
	 * Each call posts another run after 2000 ms, and handler must be non-null.
	 */
	public final void scheduleUpload() {
		// try to resume sending
		handler.postDelayed(uploadNext, 2 * 1000);
	}
}
