/*
 * Turns stack traces into strings and trims text to its first line. A Throwable is printed with
 * printStackTrace, so its causes are included; a bare element array is printed one element per
 * line.
 */
package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public final class StackTraceUtils {

	public static String stackTraceToString(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		return writer.toString();
	}

	/**
	 * Returns the first line of the given text
	 * @param text text
	 * @return first line of multiline input

	 */
	public static String firstLine(String text) {
		// Only '\n' counts, so "a\r\nb" returns "a\r".
		int idx = text.indexOf('\n');
		if (idx >= 0) {
			return text.substring(0, idx);
		}
		return text;
	}

	public static String stackTraceToString(StackTraceElement[] elements) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		printStackTrace(elements, printWriter);
		return writer.toString();
	}

	private static void printStackTrace(StackTraceElement[] elements, PrintWriter printWriter) {
		// Each line is the element's toString form, with no "at" prefix and no exception header.
		for (StackTraceElement element : elements) {
			printWriter.println(element);
		}
	}

}
