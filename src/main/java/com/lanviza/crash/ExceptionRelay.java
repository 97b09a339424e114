package com.lanviza.crash;

/**
 * Forwards every uncaught exception to EventHub.handleUncaughtException.
 */
final class ExceptionRelay implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        EventHub.handleUncaughtException(thread, e);
    }
}
