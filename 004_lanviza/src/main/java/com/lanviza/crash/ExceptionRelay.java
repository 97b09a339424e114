package com.lanviza.crash;

/**
 * Forwards every uncaught exception to CrashInterceptor.handleUncaughtException.
 */
final class ExceptionRelay implements Thread.UncaughtExceptionHandler {
    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        CrashInterceptor.handleUncaughtException(thread, e);
    }
}
