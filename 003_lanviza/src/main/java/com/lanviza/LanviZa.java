package com.lanviza;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.View;

/**
 *  Entry point of the LanviZa SDK.
 *
 *  To begin your lanviza session use the {@link LanviZa#begin} call :
 *  <pre>{@literal
 *    LanviZa.begin(context, apiKey);
 *  }</pre>
 */
public class LanviZa {

	/**
	 * Single session per process. It stays null until begin constructs one, and every public call
	 * below is a no-op while it is null.
	 */
	private static SessionManager session;

	public static void begin(Context ctx, String apiKey) {
		// Locking on the class makes concurrent begin calls create at most one session.
		synchronized (LanviZa.class) {
			// Checked on every call. Without INTERNET nothing is created, and a later begin may
			// try again.
			if (ctx.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
				Log.e("TESTFAIRYSDK", "INTERNET permission is not granted, cannot use SDK");
				return;
			}
			if (session == null) {
				try {
					// If the constructor throws, session stays null and a later begin retries. If
					// start throws, session is already set and begin will not retry.
					session = new SessionManager(ctx, apiKey);
					session.start();
				} catch (Throwable trr) {
					Log.e("TESTFAIRYSDK", "Failed to initialize", trr);
				}
			}
		}
	}

	public static void setServerEndpoint(String endpoint) {
		// Writes a static field directly, so it works before begin. It affects only what reads the
		// endpoint afterwards.
		SessionManager.serverEndpoint = endpoint;
	}

	public static String getVersion() {
		return "0.0.9";
	}

	/**
	 * Hides a sensitive view
	 */
	public static void hideView(View v) {
        if (session != null) {
            SessionManager.hideView(v);
        }
	}

	/**
	 * Sends feedback text to the lanviza server
	 */
	public static void sendUserFeedback(String message) {
		if (session != null) {
			session.sendFeedback(message);
		}

	}

	/**
	 * Updates the location reported for the session.
	 */
	public static void updateLocation(Location location) {
		if (session != null){
			session.updateLocation(location);
		}
	}

	/**
	 * Adds a checkpoint to the session.
	 *
	 * @param checkpointName Textual description of the checkpoint location, i.e #splash-screen, #login-screen
	 */
	public static void addCheckpoint(String checkpointName) {
		if (session!=null){
            SessionManager.addCheckpoint(checkpointName);
        }
	}

	/**
	 * Sets the correlation id of the session.
	 *
	 * @param cid  Correlation id of your session.
	 */
	public static void setCorrelationId(String cid) {
		if (session != null){
			session.setCorrelationId(cid);
		}
	}

	
	/**
	 * Get session URL
	 */
	public static String getSessionUrl() {
		if (session != null) {
			return session.getSessionUrl();
		}
		
		// Null before begin has created a session.
		return null;
	}
	
	/**
	 * Flushes queued events; does nothing without a session.
	 */
	private static void flush() {
		if (session != null) {
			session.flushEvents();
		}
	}

	/**
	 * Resumes a paused lanviza session.
	 * <p>
	 *  Example:
	 *  <pre>{@literal
	 *      public class ExampleActivity extends Activity {
	 *       @Override
	 *         protected void onResume() {
	 *             super.onResume();
	 *             LanviZa.resume();
	 *         }
	 *      }
	 *  }</pre>
	 *  </p>
	 */
	public static void resume() {
		if (session != null) {
			session.resume();
		}
	}
	
	/**
	 * Pauses the lanviza session.
	 * <p>
	 *  Example:
	 *  <pre>{@literal
	 *      public class ExampleActivity extends Activity {
	 *       @Override
	 *         protected void onPause() {
	 *             super.onPause();
	 *             LanviZa.pause();
	 *         }
	 *      }
	 *  }</pre>
	 *  <p/>
	 */
	public static void pause() {
		if (session != null) {
			session.pause();
		}
	}

}
