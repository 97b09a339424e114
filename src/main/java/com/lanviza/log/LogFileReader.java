/*
 * Reads binary entries straight from the log device and hands level, tag and message to the sink
 * when the entry's pid is this process or its uid, as ProcessUtils reports it, matches the
 * reader's uid. Each read fills a 4096-byte buffer assumed to hold one entry: a 20-byte header
 * with payload length and pid, then a priority byte and NUL-terminated tag and message. A watchdog
 * task is scheduled to run once two seconds after the file opens and the timer is cancelled when
 * run ends. Any thrown error closes the stream and calls the sink's onLogReaderFailed.
 */
package com.lanviza.log;

import android.util.Log;

import com.lanviza.util.ProcessUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to get Android log entries from system log by reading
 * the log device directly.
 */

public final class LogFileReader extends LogReader {

    private static final int bufferSize = 4096;
    private static final int headerLength = 20;
    /**
     * Indexed by the priority byte: 4 gives "I", 6 gives "E", and 0 to 2 all give "V".
     */
    private static final String[] sLevels = {"V", "V", "V", "D", "I", "W", "E", "A"};
    private FileInputStream logStream;
    int entryCount = 0;
    private static String logPath = "/dev/log/main";

    public LogFileReader(LogListener sink) {
        super(sink);
    }

    private TimerTask watchdogTask = new WatchdogTask(this);

    public void run()
    {
        Timer watchdog = null;
        try {

            byte[] log_entry = new byte[bufferSize];
            logStream = new FileInputStream(logPath);

            watchdog = new Timer("watchdog");
            watchdog.schedule(watchdogTask, 2000);

            while (true) {

                // While paused the thread polls once a second without reading.
                if (paused) {
                    sleep(1000);
                    continue;
                }

                int numBytesRead = logStream.read(log_entry);
                // A negative count ends the loop quietly: unlike a thrown error, it does not call
                // onLogReaderFailed.
                if (numBytesRead < 0) {
                    Log.e("TESTFAIRYSDK", "Can't read from Android log file");
                    break;
                }

                entryCount++;

                // pid is stored little-endian at offset 4 of the entry header
                int pid;
                // Example: bytes 4 to 7 of 0x39 0x30 0x00 0x00 give 0x3039, which is 12345.
                pid  = (log_entry[4] & 0xff);
                pid |= ((log_entry[5] & 0xff)) << 8;
                pid |= ((log_entry[6] & 0xff)) << 16;
                pid |= ((log_entry[7] & 0xff)) << 24;

                if (pid == this.pid || ProcessUtils.getUid(pid) == uid) {

                    // payload length is stored in the first two bytes
                    int len;
                    // Example: bytes 0x2A 0x00 give 42, so terminators are searched for only below
                    // index 62.
                    len  = (log_entry[0] & 0xff);
                    len |= ((log_entry[1] & 0xff)) << 8;

                    // payload: priority byte, then NUL-terminated tag and message
                    byte priority = log_entry[headerLength];

                    // Index 21 is headerLength + 1, just past the priority byte.
                    int tagStart = 21;
                    int tagEnd = findTerminator(log_entry, tagStart, headerLength + len);
                    int msgStart = tagEnd + 1;

                    int msgEnd = findTerminator(log_entry, msgStart, headerLength + len);
                    if (msgEnd == -1) {
                        // With no terminator inside the payload, msgEnd falls back to the last
                        // byte read, and that byte is itself left out of the message.
                        msgEnd = numBytesRead - 1;
                    }
                    int msgLength = msgEnd - msgStart;

                    // A newline just before the terminator is excluded from the message.
                    if (msgEnd > 0 && log_entry[msgEnd-1] == '\n') {
                        msgLength--;
                    }

                    String tag = new String(log_entry, tagStart, tagEnd - tagStart);
                    String message = new String(log_entry, msgStart, msgLength);

                    String level = "D";
                    // Priorities above 7 fall back to "D".
                    if (priority <= 7) {
                        level = sLevels[priority];
                    }

                    sink.onLogLine(level, tag, message);
                }
            }
        } catch (Throwable e) {
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e1) {
                    Log.e("TESTFAIRYSDK", "IOException", e1);
                }
            }
            sink.onLogReaderFailed();
            Log.e("TESTFAIRYSDK", "Throwable", e);
        } finally {
            // the watchdog's thread ends with the reader
            if (watchdog != null) {
                watchdog.cancel();
            }
        }
    }

    /**
     * Returns the index of the first zero byte in [start, max), or -1; with bytes "ab\0" from
     * start 0 and max 3, it returns 2.
     */
    private static int findTerminator(byte[] data, int start, int max) {
        int i;
        for (i = start; i < max; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return -1;
    }
}
