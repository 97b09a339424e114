package com.lanviza.screenshot;

import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WillNotDrawRestorer implements Restorable {
    private View view;

    /**
     * Create this only for views whose flag was true, because restore always sets it back to true.
     */
    public WillNotDrawRestorer(View v) {
        view = v;
    }

    @Override
    public void restore() {
        view.setWillNotDraw(true);
    }

    public WillNotDrawRestorer() {
    }

    /**
     * Returns a string version of throwable stack trace.
     *
     * @param t A throwable instance
     * @return String representation of the throwable trace
     */
    public static String throwableToString(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The output has the same format as printStackTrace, including the header line and any
        // causes.
        t.printStackTrace(printWriter);
        return writer.toString();
    }

    /**
     * Returns first line of given String
     *
     * @param str String to truncate
     * @return String containing only the text before first occurrence of \n or whole string if no
     * \n occurs
     */
    public static String firstLine(String str) {
        // Only '\n' is treated as a line break, so "a\r\nb" gives "a\r" while "a\nb" gives "a". A
        // null str throws.
        int ix = str.indexOf('\n');

        if (ix >= 0) {
            return str.substring(0, ix);
        } else {
            return str;
        }
    }

    /**
     * Formats stack trace similar to how Throwable.printStackTrace does
     *
     * @param stackTraceElements Stack trace
     * @return Formatted stack trace
     */
    public static String formatStackTrace(StackTraceElement stackTraceElements[]) {
        // Unlike Throwable.printStackTrace, there is no header line and no causes: each element is
        // printed on its own line.
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        printStackTrace(stackTraceElements, writer);
        return sw.toString();
    }

    /**
     * Prints the contents of the stack trace element stream to the PrintWriter
     *
     * @param stackTraceElements Stream of StackTraceElement
     * @param writer             PrintWriter to write to
     */
    public static void printStackTrace(StackTraceElement stackTraceElements[], PrintWriter writer) {
        for (StackTraceElement ste : stackTraceElements) {
            writer.println(ste);
        }
    }
}
