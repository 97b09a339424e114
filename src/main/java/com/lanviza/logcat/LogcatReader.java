package com.lanviza.logcat;

import android.util.Log;

import com.lanviza.StringConstants;
import com.lanviza.log.LogListener;
import com.lanviza.log.LogReader;
import com.lanviza.util.ProcessUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads logcat output and forwards the lines of this process to the listener.
 */
public final class LogcatReader extends LogReader {

	/**
	 * Groups are 1 the level letter, 2 the tag, 3 the digits in parentheses and 4 the message. For
	 * example, "D/MyTag( 1234): hi" gives D, "MyTag ", 1234 and "hi", and the tag is trimmed
	 * later.
	 */
	private static final Pattern LOG_LINE_PATTERN = Pattern.compile("^(\\w)\\/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");

	private static final String LOGCAT_COMMAND = StringConstants.LOGCAT_COMMAND;

	public LogcatReader(LogListener l) {
		super(l);
	}

	public final void run() {

		Process p = null;

		try {

			p = Runtime.getRuntime().exec(LOGCAT_COMMAND);

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(p.getInputStream()));

			String line;

			String pidStr = String.valueOf(pid);

			while ((line = reader.readLine()) != null) {

				if (!paused) {

					Matcher matcher = LOG_LINE_PATTERN.matcher(line);

					if (matcher.matches()) {

						String linePidStr = matcher.group(3);

						// A line is forwarded if it matches pid as a string or comes from a process
						// of this app's uid.
						if (pidStr.equals(linePidStr) || ProcessUtils.getUidByPidString(linePidStr) == uid) {
							sink.onLogLine(matcher.group(1),
									matcher.group(2).trim(),
									matcher.group(4));
						}
					}
				}

				// This is a one-millisecond pause per line. An interrupt here ends the reader
				// through the InterruptedException handler.
				Thread.sleep(1L);

				// This is set for every line, including paused or unmatched ones, so
				// onLogReaderFailed fires only when logcat ended without printing anything.
				hasOutput = true;

			}

			p.waitFor();

			// logcat produced no output at all
			if (!hasOutput) {
				sink.onLogReaderFailed();
			}

		} catch (InterruptedException e) {

			android.util.Log.e("TESTFAIRYSDK", "InterruptedException", e);

		} catch (IOException e) {

			android.util.Log.e("TESTFAIRYSDK", "IOException", e);

		} catch (OutOfMemoryError e) {

			android.util.Log.e("TESTFAIRYSDK", "OutOfMemoryError", e);

		} catch (Throwable e) {

			// Every failure is only logged, and the reader thread ends without rethrowing.
			android.util.Log.e("TESTFAIRYSDK", "Throwable", e);
		} finally {
			// logcat and its output stream go with the reader, however it ends
			if (p != null) {
				p.destroy();
			}
		}
	}

}
