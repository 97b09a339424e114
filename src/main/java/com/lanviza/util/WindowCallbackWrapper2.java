package com.lanviza.util;

import android.app.Activity;
import android.content.Context;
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
import com.lanviza.events.EventQueue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sits in front of an Activity window's original callback. It records key and touch events, then
 * passes every call to the original and returns its result unchanged.
 */
public final class WindowCallbackWrapper2 implements Window.Callback {
    /**
     * Static, so pausing stops recording in every wrapped window at once.
     */
    private static boolean paused = false;
    private static final int TOUCH_TYPE = 0;
    private static final int KEY_TYPE = 1;

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    /**
     * Weakly keyed by Window, so each window is wrapped once and its entry can go when the window
     * is collected. A wrapper reaches its window through the activity, so it is held weakly.
     */
    private static final WeakHashMap wrappers = new WeakHashMap();

    public static void install(View[] views, EventQueue eventQueue, Options config) {
        for (View view : views) {
            Context ctx = view.getContext();
            // Only views whose context is itself an Activity are handled. A view whose context
            // merely wraps an Activity is skipped.
            if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                Window window = activity.getWindow();
                // Prevents wrapping a window twice, which would record every event twice.
                if (!wrappers.containsKey(window)) {
                    // The current callback is captured before setCallback replaces it, so the
                    // wrapper has something to forward to.
                    WindowCallbackWrapper2 wrapper = new WindowCallbackWrapper2(eventQueue, config, window.getCallback());
                    wrappers.put(window, new WeakReference(wrapper));
                    window.setCallback(wrapper);
                }
            }
        }
    }

    private final EventQueue transmitter;
    private final Options config;
    private final Window.Callback callback;

    private WindowCallbackWrapper2(EventQueue eventQueue, Options config, Window.Callback callback) {
        this.transmitter = eventQueue;
        this.config = config;
        this.callback = callback;
    }

    private void record(Map map) {
        // Events arriving while paused are dropped, not queued for later.
        if (paused) {
            return;
        }
        Event se = new Event(3, map);
        this.transmitter.addEvent(se);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Recording failures are swallowed so the event always reaches the original callback.
        try {
            Map map = new HashMap(4);
            map.put("t", KEY_TYPE);
            // Every dispatched key event is recorded, so down and up arrive as separate entries.
            map.put("act", keyEvent.getAction());
            map.put("kc", keyEvent.getKeyCode());
            record(map);
        } catch (Exception e) {
            // noop
        }

        return this.callback.dispatchKeyEvent(keyEvent);
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return this.callback.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
            // Raw coordinates are relative to the screen, not the view.
            float rawX = motionEvent.getRawX();
            float rawY = motionEvent.getRawY();

            // Example: rawX 301.7 at scale 0.5 gives x 150, because the cast truncates toward
            // zero.
            int x = (int) (rawX * config.getScale());
            int y = (int) (rawY * config.getScale());

            Map map = new HashMap(4);
            map.put("t", TOUCH_TYPE);
            // The raw action value, which for multi-touch also carries the pointer index bits.
            map.put("act", motionEvent.getAction());
            map.put("x", x);
            map.put("y", y);
            record(map);
        } catch (Exception e) {
            // noop
        }

        return this.callback.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return this.callback.dispatchTrackballEvent(motionEvent);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return this.callback.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return this.callback.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public final View onCreatePanelView(int i) {
        return this.callback.onCreatePanelView(i);
    }

    @Override
    public final boolean onCreatePanelMenu(int i, Menu menu) {
        return this.callback.onCreatePanelMenu(i, menu);
    }

    @Override
    public final boolean onPreparePanel(int i, View view, Menu menu) {
        return this.callback.onPreparePanel(i, view, menu);
    }

    @Override
    public final boolean onMenuOpened(int i, Menu menu) {
        return this.callback.onMenuOpened(i, menu);
    }

    @Override
    public final boolean onMenuItemSelected(int i, MenuItem menuItem) {
        return this.callback.onMenuItemSelected(i, menuItem);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        this.callback.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public final void onContentChanged() {
        this.callback.onContentChanged();
    }

    @Override
    public final void onWindowFocusChanged(boolean b) {
        this.callback.onWindowFocusChanged(b);
    }

    @Override
    public final void onAttachedToWindow() {
        this.callback.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        this.callback.onDetachedFromWindow();
    }

    @Override
    public final void onPanelClosed(int i, Menu menu) {
        this.callback.onPanelClosed(i, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return this.callback.onSearchRequested();
    }

    @Override
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        return this.callback.onSearchRequested(searchEvent);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return this.callback.onWindowStartingActionMode(callback, type);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // ActionMode callbacks exist only from Honeycomb on. Older versions start no action mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return this.callback.onWindowStartingActionMode(callback);
        } else {
            return null;
        }
    }

    @Override
    public final void onActionModeStarted(ActionMode actionMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.callback.onActionModeStarted(actionMode);
        }
    }

    @Override
    public final void onActionModeFinished(ActionMode actionMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.callback.onActionModeFinished(actionMode);
        }
    }
}
