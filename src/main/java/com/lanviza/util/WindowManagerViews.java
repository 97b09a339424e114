/*
 * Reads the root views currently attached to the app's windows by reflection on the platform's
 * window manager singleton. The static block picks the class and the name of its static singleton
 * field by API level, and getViews reads that field, then the singleton's mViews field, and
 * returns the views as an array.
 */
package com.lanviza.util;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 *
 * Will return all attached views in application
 *
 */
public final class WindowManagerViews {

	private static String WINDOW_MANAGER_FIELD;
	private static Class windowManagerClass;

	static {
		try {
			String className = "android.view.WindowManagerImpl";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				className = "android.view.WindowManagerGlobal";
			}
			windowManagerClass = Class.forName(className);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				WINDOW_MANAGER_FIELD = "sDefaultWindowManager";
			} else
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				WINDOW_MANAGER_FIELD = "sWindowManager";
			} else {
				WINDOW_MANAGER_FIELD = "mWindowManager";
			}
		} catch (ClassNotFoundException e) {
			// A missing class makes class initialization fail, so the first use of this class
			// throws; a SecurityException leaves the fields unset, and getViews then returns null.
			throw new RuntimeException(e);
		} catch (SecurityException sec) {
			sec.printStackTrace();
		}
	}

	/**
	 * Get all attached views
	 *
	 * @return attached root views, or null if they cannot be read
	 */
	public static View[] getViews() {
		try {
			Field viewsField = windowManagerClass.getDeclaredField("mViews");
			Field windowManagerField = windowManagerClass.getDeclaredField(WINDOW_MANAGER_FIELD);
			viewsField.setAccessible(true);
			windowManagerField.setAccessible(true);
			Object windowManager = windowManagerField.get(null);
			Object views = viewsField.get(windowManager);
			// mViews may hold an ArrayList or an array; the list is copied into a new array so
			// callers get the same type either way.
			if (views instanceof ArrayList) {
				ArrayList<View> viewsList = (ArrayList<View>)views;
				View[] viewsArray = new View[viewsList.size()];
				for (int i = 0; i < viewsArray.length; i++) {
					viewsArray[i] = viewsList.get(i);
				}
				return viewsArray;
			} else {
				return (View[])viewsField.get(windowManager);
			}
		} catch(Throwable badLuck) {
			return null;
		}
	}

}
