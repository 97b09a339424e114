/*
 * Runs a logcat process, parses each output line with a regex, and passes level, tag and message
 * to the sink when the line's pid is this process or shares its uid. Lines are read until logcat's
 * output ends; the reader then waits for the process and reports failure to the sink only if no
 * line ever arrived. The process is destroyed on every exit path.
 */
package com.lanviza.log;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.ProcessUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to get Android log entries by reading the output of a
 * logcat process.
 */
public final class LogcatReader extends LogReader {

    /**
     * Groups: 1 level letter, 2 tag, 3 pid, 4 message; "I/MyTag   ( 1234): hi" gives "I", "MyTag
     * ", "1234" and "hi", so the tag is trimmed later.
     */
    private static final Pattern logLinePattern = Pattern

            // Matches lines of the form "level/tag(pid): message"

            .compile(
                    "^(\\w)\\/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");

    private static final String logcatCommand = Constants.LOGCAT_COMMAND;

    public LogcatReader(LogListener sink) {
        super(sink);
    }

    public void run() {

        Process logcatprocess = null;

        try {

            logcatprocess = Runtime.getRuntime().exec(logcatCommand);
            String pidStr = String.valueOf(pid);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    logcatprocess.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {

                // Paused lines are still read, which keeps logcat's output drained, but they are
                // dropped.
                if (!paused) {

                    Matcher m = logLinePattern.matcher(line);
                    if (m.matches()) {

                        String pid = m.group(3);

                        // The pid is compared as text, so the uid lookup is the fallback for other
                        // processes of the same app.
                        if (pidStr.equals(pid) || ProcessUtils.getUidByPidString(pid) == uid) {

                            String tag = m.group(2).trim();
                            String level = m.group(1);
                            String message = m.group(4);

                            sink.onLogLine(level, tag, message);
                        }
                    }
                }
                sleep(1);
                // Set for every line read, even paused or unmatched ones, so any output at all
                // prevents the failure callback.
                hasOutput = true;
            }
            logcatprocess.waitFor();

            if (!hasOutput) {
                sink.onLogReaderFailed();
            }

        } catch (InterruptedException e) {
            Log.e("TESTFAIRYSDK", "InterruptedException", e);
        } catch (IOException e) {
            Log.e("TESTFAIRYSDK", "IOException", e);
        } catch (OutOfMemoryError e) {
            Log.e("TESTFAIRYSDK", "OutOfMemoryError", e);
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "Throwable", e);
        } finally {
            // logcat and its output stream go with the reader, however it ends
            if (logcatprocess != null) {
                logcatprocess.destroy();
            }
        }
    }
}
