package com.lanviza.log;

/**
 * Receives what a LogReader reads: each log line of this app, and the end of a reader that could
 * not read the log.
 */
public interface LogListener {

    void onLogLine(String level, String tag, String text);

    void onLogReaderFailed();
}
