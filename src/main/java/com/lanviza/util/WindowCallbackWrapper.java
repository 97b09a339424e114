/*
 * Records the touch and key input of activity windows by replacing each window's callback with a
 * wrapper that logs the event and then hands it to the callback it replaced. install walks the
 * given root views, finds the Activity of each, and wraps that Activity's window once, remembering
 * the wrapper in a static weak map keyed by window. Recorded events go through recordEvent to the
 * EventManager unless the shared static pause flag is set. Every other callback is forwarded
 * unchanged to the delegate, whose return value decides whether the event counts as handled.
 */
package com.lanviza.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.Event;
import com.lanviza.config.Options;
import com.lanviza.upload.EventManager;
import com.lanviza.view.ViewTreeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *
 * Wraps a window's callback to record touch and key events before passing them on
 *
 */
public final class WindowCallbackWrapper implements Window.Callback {

	private static final int TOUCH_TYPE = 0;
	private static final int KEY_TYPE = 1;
	/**
	 * Static, so pause and resume act on every installed wrapper at once; events that arrive while
	 * it is set are discarded, not queued for later.
	 */
	private static boolean paused = false;

	public static void pause() {
		paused = true;
	}

	public static void resume() {
		paused = false;
	}

	/**
	 * Tags the attribute map with the fixed code 3 in a new Event and queues it on the
	 * EventManager given at install time.
	 */
	private void recordEvent(Map map) {
		if (paused)
			return;

		Event event = new Event(3, map);
		recorder.addEvent(event);
	}

	/**
	 * Wraps the callback of every activity window that is not wrapped yet
	 */
	public static void install(View[] windows, EventManager recorder, Options options) {
		// Only windows that belong to an Activity are wrapped. Other root views are skipped. The
		// map check keeps repeated calls from wrapping a window twice, which would record each
		// event twice.
		for(View window : windows) {
			Activity activity = ViewTreeUtils.findActivity(new View[]{window});
			if (activity != null) {
				Window myWindow = activity.getWindow();
				if (!wrappers.containsKey(myWindow)) {
					WindowCallbackWrapper myCallback = new WindowCallbackWrapper(recorder, options, myWindow.getCallback());
					wrappers.put(myWindow, new WeakReference(myCallback));
					myWindow.setCallback(myCallback);
				}
			}
		}
	}

	// keeps delegates map.
	// there is no unregister
	// a wrapper reaches its window through its delegate (the activity), so it is held weakly
	private static final WeakHashMap wrappers = new WeakHashMap();

	private final EventManager recorder;

	private final Options options;

	/**
	 * The callback the window had before wrapping; each override must forward to it or the
	 * activity stops receiving that callback.
	 */
	private final Window.Callback delegate;

	private WindowCallbackWrapper(EventManager recorder, Options options, Window.Callback delegate) {
		this.recorder = recorder;
		this.options = options;
		this.delegate = delegate;
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		// Recording sits in a catch-all so a failure while building or queuing the event never
		// keeps the key from reaching the delegate.
		try {
			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put("t", KEY_TYPE);
			map.put("act", event.getAction());
			map.put("kc", event.getKeyCode());
			recordEvent(map);
		} catch (Exception ignored) {}

		return delegate.dispatchKeyEvent(event);
	}

	@Override
	public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return delegate.dispatchKeyShortcutEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		try {
			float xClick = event.getRawX();
			float yClick = event.getRawY();
			// Raw coordinates are relative to the screen, not to a view, and are scaled then
			// truncated toward zero: rawX 540.7 at scale 0.5 gives 270.35, stored as 270.
			int x = (int)(xClick *  options.getScale());
			int y = (int)(yClick *  options.getScale());

			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put("t", TOUCH_TYPE);
			map.put("act", event.getAction());
			map.put("x", x);
			map.put("y", y);
			recordEvent(map);
		} catch (Exception ignored) {}

		return delegate.dispatchTouchEvent(event);
	}

	@Override
	public final boolean dispatchTrackballEvent(MotionEvent event) {
		return delegate.dispatchTrackballEvent(event);
	}

	@Override
	public final boolean dispatchGenericMotionEvent(MotionEvent event) {
		return delegate.dispatchGenericMotionEvent(event);
	}

	@Override
	public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public final View onCreatePanelView(int featureId) {
		return delegate.onCreatePanelView(featureId);
	}

	@Override
	public final boolean onCreatePanelMenu(int featureId, Menu menu) {
		return delegate.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public final boolean onPreparePanel(int featureId, View view, Menu menu) {
		return delegate.onPreparePanel(featureId, view, menu);
	}

	@Override
	public final boolean onMenuOpened(int featureId, Menu menu) {
		return delegate.onMenuOpened(featureId, menu);
	}

	@Override
	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		return delegate.onMenuItemSelected(featureId, item);
	}

	@Override
	public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		delegate.onWindowAttributesChanged(attrs);
	}

	@Override
	public final void onContentChanged() {
		delegate.onContentChanged();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		delegate.onWindowFocusChanged(hasFocus);
	}

	@Override
	public final void onAttachedToWindow() {
		delegate.onAttachedToWindow();
	}

	@Override
	public final void onDetachedFromWindow() {
		delegate.onDetachedFromWindow();
	}

	@Override
	public final void onPanelClosed(int featureId, Menu menu) {
		delegate.onPanelClosed(featureId, menu);
	}

	@Override
	public final boolean onSearchRequested() {
		return delegate.onSearchRequested();
	}

	@Override
	public final boolean onSearchRequested(SearchEvent searchEvent) {
		return delegate.onSearchRequested(searchEvent);
	}

	@Override
	public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return delegate.onWindowStartingActionMode(callback, type);
	}

	@TargetApi(11)
	@Override
	public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		// Below API 11 the delegate is not asked and null is returned, so no action mode starts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return delegate.onWindowStartingActionMode(callback);
		} else {
			return null;
		}
	}

	@TargetApi(11)
	@Override
	public final void onActionModeStarted(ActionMode mode) {
		// Below API 11 this notification is dropped instead of forwarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			delegate.onActionModeStarted(mode);
		}
	}

	@TargetApi(11)
	@Override
	public final void onActionModeFinished(ActionMode mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			delegate.onActionModeFinished(mode);
		}
	}
}
