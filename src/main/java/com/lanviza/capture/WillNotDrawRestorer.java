package com.lanviza.capture;

import android.view.View;

import com.lanviza.screenshot.Restorable;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WillNotDrawRestorer implements Restorable {
    /** The view which stops drawing on refresh(). */
    private View view;

    /**
     * Wrap the given view.
     */
    public WillNotDrawRestorer(View view) {
        this.view = view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void restore() {
        // After this the view skips its own onDraw; a ViewGroup still dispatches drawing to its
        // children.
        view.setWillNotDraw(true);
    }

    public WillNotDrawRestorer() {}

    public static String formatStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public static String firstLine(String s) {
        // Only '\n' splits: "a\r\nb" gives "a\r", and a string with no newline comes back whole.
        int n = s.indexOf('\n');
        if (n >= 0) {
            return s.substring(0, n);
        } else {
            return s;
        }
    }

    public static String formatStackTraceElements(StackTraceElement[] stack) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTraceElements(stack, pw);
        return sw.toString();
    }

    /**
     * Writes each element's toString on its own line, with no exception header or cause chain,
     * unlike formatStackTrace.
     */
    public static void printStackTraceElements(StackTraceElement[] stack, PrintWriter pw) {
        for (StackTraceElement e : stack) {
            pw.println(e);
        }
    }
}
