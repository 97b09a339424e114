package com.lanviza.log;

import android.util.Log;

import com.lanviza.util.ProcessUtils;

import java.io.IOException;
import java.util.List;

public abstract class LogReader extends Thread {

    protected int pid;

    protected int uid;

    protected LogListener sink;

    protected boolean hasOutput = false;

    /**
     * Volatile so that pause and unpause from another thread take effect in the reader loop.
     */
    protected volatile boolean paused = false;

    private static String threadName = "lanviza-logcat-reader";

    /**
     * Captures this process's pid and uid, which subclasses use to filter log lines.
     */
    public LogReader(LogListener sink) {
        this.sink = sink;
        setName(threadName);
        pid = android.os.Process.myPid();
        uid = android.os.Process.myUid();
        // Every process this app started and its uid owns (such as an earlier reader's logcat) is
        // sent kill -9 before reading starts.
        killByUid(uid);
    }

    public final void pause() {
        paused = true;
    }

    public final void unpause() {
        paused = false;
    }

    public final void pauseReading() {
        pause();
    }

    public final void resumeReading() {
        unpause();
    }

    /**
     * Terminate all processes owned by the given user id
     */
    private static void killByUid(int userId) {
        List<String> processes = ProcessUtils.listProcesses();
        for (String process : processes) {
            // Each listed entry must be numeric, or Integer.valueOf throws out of the constructor.
            int pid = Integer.valueOf(process).intValue();
            if (ProcessUtils.isOwnedBy(pid, userId)) {
                try {
                    Runtime.getRuntime().exec(new String[] {"kill", "-9", process});
                } catch (IOException e) {
                    Log.e("TESTFAIRYSDK", "E", e);
                }
            }
        }
    }

    /**
     * Terminate the processes listed for the given app
     *
     * @param appUid app uid
     */
    private static void killListedProcesses(int appUid) {
        String listedPids = ProcessUtils.getListedPids(appUid);
        if (listedPids != null) {
            String[] pids = listedPids.split(",");
            for (int i = 0 ; i < pids.length; i++) {
                try {
                    Runtime.getRuntime().exec(new String[] {"kill", "-9", pids[i]});
                } catch (IOException e) {
                    Log.e("TESTFAIRYSDK", "E", e);
                }
            }
        }
    }
}
