package com.lanviza.crash;

/**
 * The session core's part in crash reporting: EventHub hands it every uncaught exception, before
 * the handler that was the default before it.
 */
public interface CrashListener {

    void reportThrowable(Throwable throwable);
}
