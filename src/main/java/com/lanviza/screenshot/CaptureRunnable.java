/*
 * Captures the current activity's view tree on whichever thread runs it. It passes the decor view,
 * the owner's ignored view ids and the views listed after the decor view to the owner's tree
 * capturer, and logs a message when the capture takes 100 ms or more.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class CaptureRunnable implements Runnable {
    private List views;
    private Activity activity;
    private ScreenshotTask2 owner;

    CaptureRunnable(ScreenshotTask2 screenshotTask, Activity activity, List list) {
        this.owner = screenshotTask;
        this.activity = activity;
        this.views = list;
    }

    @Override
    public final void run() {
        long timeMs = System.currentTimeMillis();
        View decorView = this.activity.getWindow().getDecorView();
        List arrayList = new ArrayList(this.views);
        // Only views after the decor view are passed. With views [a, decor, b, c], indexOf gives 1
        // and the sublist is [b, c]. If the decor view is absent, indexOf gives -1 and the whole
        // list is passed.
        int indexOf = arrayList.indexOf(decorView);
        List subList = arrayList.subList(indexOf + 1, this.views.size());
        this.owner.treeCapturer.capture(decorView, ScreenshotTask2.ignoredViewIds, subList);
        long currentTimeMs = System.currentTimeMillis();
        long elapsedTimeMs = currentTimeMs - timeMs;
        if (elapsedTimeMs >= 100) {
            Log.d("TESTFAIRYSDK", "Screen capture took " + elapsedTimeMs + " ms on UI thread");
        }
    }
}
