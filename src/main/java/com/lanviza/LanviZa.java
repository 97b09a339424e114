package com.lanviza;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.Map;

/**
 * Static facade over one shared LanviZaSdk instance. Most calls go through getCore, so the first
 * such call creates the instance, whichever method it is.
 */
public class LanviZa {

	public interface LogEventFilter {
		boolean accept(String priority, String tag, String text);
	}

    public static final String IDENTITY_TRAIT_NAME="name";
    public static final String IDENTITY_TRAIT_EMAIL_ADDRESS="email";
    public static final String IDENTITY_TRAIT_BIRTHDAY="birthday";
    public static final String IDENTITY_TRAIT_GENDER="gender";
    public static final String IDENTITY_TRAIT_PHONE_NUMBER="phone_number";
    public static final String IDENTITY_TRAIT_WEBSITE_ADDRESS="website_address";
    public static final String IDENTITY_TRAIT_AGE="age";
    public static final String IDENTITY_TRAIT_SIGNUP_DATE="signup_date";

    private static LanviZaSdk core;

	/**
	 * Begins LanviZa session recording
	 * 
	 * @param context application context
	 * @param apiKey LanviZa API key
	 */
	public static void begin(Context context, String apiKey) {
		// If begin is the first call, getCore creates the core here before start runs.
		getCore().start(context, apiKey);
	}

	/**
	 * Overrides default location of LanviZa server
	 * 
	 * @param serverEndpoint url of LanviZa server
	 */
	public static void setServerEndpoint(String serverEndpoint) {
		// Writes a static field on LanviZaSdk directly and does not create the core.
		LanviZaSdk.baseUrl =serverEndpoint;
	}


    /**
	 * Returns LanviZa SDK version string
	 * 
	 * @return version string
	 */
	public static String getVersion() {
        // The same literal appears as SDK_VERSION in FeedbackController, so the two must be
        // changed together.
        return "1.2.4";
	}


	/**
	 * Prevents future images of given view to be captured.
	 * 
	 * @param view to be excluded
	 */
	public static void hideView(View view) {
		// Called only to make sure the shared core exists before the static mark is made.
		getCore();
		LanviZaSdk.markSecureView(view);
	}

    /**
     * Prevents future images of given view to be captured.
     *
     * @param viewId id of view to be excluded
     */
    public static void hideView(Integer viewId) {
        // Unlike the View overload, this does not create the core first.
        LanviZaSdk.markSecureId(viewId);
    }

	/**
	 * Adds this event to session as "custom event". It's usually good idea to name your events
	 * using CamelCase notation.
	 *
	 * @param text your event name
	 */
	public static void addCheckpoint(String text) {
		if (isStarted()) {
			getCore().sendCustomEvent(text);
		}
	}

    /**
     * @param how correlation id of this session
     */
    public static void setCorrelationId(String how) {
        // The core is created first. The static id is stored before sendUserData runs, so the
        // upload sees the new id.
        getCore();
        LanviZaSdk.setCorrelationId(how);
        getCore().sendUserData();
    }


    /**
     * Identifies a user by a user identifier. Built in traits are name, email and phone number.
     * You can also add your own traits by using a Map.
     * Built in traits should be accessed via the IDENTITY_TRAIT_* constants
     *
     * @param userId       a user identifier
     * @param userTraits   Additional or built-in traits. (can be null)
     */
    public static void identify(String userId, Map userTraits) {
        // Traits may be null. The identity is stored statically first, then the core sends the
        // user data.
        LanviZaSdk.identify(userId, userTraits);
        getCore().sendUserData();
    }

    /**
     * Identifies a user by a user identifier.
     *
     * @param userId a user identifier
     */
    public static void identify(String userId) {
        LanviZaSdk.identify(userId, null);
        getCore().sendUserData();
    }

	/**
	 * Sends user feedback to LanviZa server.
	 * 
	 * @param feedback user feedback
	 */
	public static void sendUserFeedback(String feedback) {
		if (isStarted()) {
			getCore().sendFeedback(feedback);
		}
	}

	/**
	 * Returns web URL to session currently recorded, following this call, from LanviZa server
	 * 
	 * @return web url
	 */
	public static String getSessionUrl() {
		return getCore().getSessionUrl();
	}

	/**
	 * Flushes the screen recorder
	 */
	private static void endSession() {
		getCore().flushScreenRecorder();
	}

	/**
	 * Resumes a previously paused session
	 */
	public static void resume() {
		if (isStarted()) {
			getCore().resumeRecording();
		}
	}
	
	/**
	 * Pauses current active session.
	 */
	public static void pause() {
		if (isStarted()) {
			getCore().pauseRecording();
		}
	}

	/**
	 * Updates user location information
	 *
	 * @param location location of user
	 */
	public static void updateLocation(Location location) {
		getCore().onLocation(location);
	}

    /**
     * The whole check-and-create runs under the class lock, so concurrent first calls all get the
     * same instance. The lock is taken on every call.
     */
    /**
     * Calls that need a running session do nothing until begin has started one (it does not
     * without the INTERNET permission).
     */
    private static boolean isStarted() {
        return getCore().isStarted();
    }

    private static LanviZaSdk getCore() {
        synchronized (LanviZa.class) {
            if (core == null) {
                core = new LanviZaSdk();
            }

            return core;
        }
    }


	/**
	 * Sets a custom log filter to avoid capturing user defined logs. Prevents collecting
	 * secure or privacy related information through logcat.
	 *
	 * @param filter custom log filter
	 */
	public static void setLogEventFilter(LogEventFilter filter) {
		getCore().setLogEventFilter(filter);
	}

    /**
     * Provide a more accurate and detailed name to the current session instead of automatic class names.
     *
     * @param screenName name of current screen
     */
    public static void setScreenName(String screenName) {
        getCore().setScreenName(screenName);
    }

    /**
     * Sets the options used by the feedback form
     *
     * @param options feedback options
     */
    public static void setFeedbackOptions(FeedbackOptions options) {
        getCore().setFeedbackOptions(options);
    }

}
