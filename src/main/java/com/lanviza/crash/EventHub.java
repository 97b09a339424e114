package com.lanviza.crash;

import android.util.Log;

/**
 * Where uncaught exceptions arrive. register puts an ExceptionRelay in place as the default
 * uncaught exception handler, keeping the handler it replaces; each uncaught exception then goes to
 * the registered CrashListener and on to that earlier handler, if there was one.
 */
public final class EventHub {

    private static CrashListener listener;
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static volatile boolean busy = false;

    /**
     * Called at start and again from time to time: if another handler replaced the relay since,
     * a new relay goes on top of that one.
     */
    public static synchronized void register(CrashListener crashListener) {
        listener = crashListener;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof ExceptionRelay)) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionRelay());
        }
    }

    public static boolean isRegistered() {
        return listener != null;
    }

    /**
     * True while an uncaught exception is being reported.
     */
    public static boolean isBusy() {
        return busy;
    }

    static void handleUncaughtException(Thread thread, Throwable e) {
        busy = true;
        try {
            if (listener != null) {
                listener.reportThrowable(e);
            }
        } catch (Throwable t) {
            // a failing report must not keep the crash from the earlier handler
            Log.e("LanviZa", "Could not report a crash", t);
        } finally {
            busy = false;
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
