package com.lanviza.log;

import java.util.TimerTask;

/**
 * Runs once, two seconds after a LogFileReader started: if the log device gave no entry by then,
 * the reader is paused and its listener told that it failed, so that a LogcatReader takes over.
 */
final class WatchdogTask extends TimerTask {

    private final LogFileReader reader;

    WatchdogTask(LogFileReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        if (reader.entryCount == 0) {
            reader.pause();
            reader.sink.onLogReaderFailed();
        }
    }
}
