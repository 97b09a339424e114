/*
 * Implementers receive two app-wide visibility events, pause and resume with the Activity
 * involved, and a plain name when the current activity changes.
 */
package com.lanviza.lifecycle;

import android.app.Activity;

/**
 * Receives app foreground/background changes and activity transitions.
 */
public interface LifecycleListener {
    public void onBackground();

    public void onForeground();

    public void onActivityPaused(Activity activity);

    public void onActivityResumed(Activity activity);

    public void onActivityNameChanged(String name);
}
