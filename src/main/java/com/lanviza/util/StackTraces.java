/*
 * Renders stack traces as text. stackTraceToString captures a Throwable's full printed trace,
 * firstLine keeps the text before the first newline, and formatStackTrace prints a bare element
 * array through WillNotDrawRestorer.
 */
package com.lanviza.util;

import com.lanviza.screenshot.WillNotDrawRestorer;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraces {
    public static String stackTraceToString(Throwable t) {
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    public static String firstLine(String stacktrace) {
        // With no newline the whole string is returned; for a trace from stackTraceToString the
        // first line is the exception's toString, such as "java.lang.IllegalStateException: bad".
        int firstLineEndIndex = stacktrace.indexOf('\n');
        if (firstLineEndIndex >= 0) {
            return stacktrace.substring(0, firstLineEndIndex);
        }
        return stacktrace;
    }

    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        StringWriter stringWriter = new StringWriter();
        WillNotDrawRestorer.printStackTrace(stackTrace, new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

    private static void writeStackTrace(StackTraceElement[] stackTrace, PrintWriter pw) {
        for (StackTraceElement stacktraceLine : stackTrace) {
            pw.println(stacktraceLine);
        }
    }
}
