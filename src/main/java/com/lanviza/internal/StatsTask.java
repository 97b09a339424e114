/*
 * Timer task that turns the frame count and draw statistics gathered since its previous run into
 * an event on the event queue, then resets those counters.
 */
package com.lanviza.internal;

import com.lanviza.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Collect OpenGL stats
 */
final class StatsTask extends TimerTask {
    private Bootstrap2 bootstrap;

    StatsTask(Bootstrap2 bootstrap) {
        this.bootstrap = bootstrap;
    }

    @Override
    public void run() {
        // The frame count is read and zeroed before the check. A tick with no frames therefore
        // queues nothing, and drawCalls and triangles keep accumulating into the next reported
        // event.
        int currentFps = bootstrap.frameCounter;
        bootstrap.setFrameCount(0);

        if (currentFps <= 0) {
            return;
        }

        try {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("fps", currentFps);
            map.put("drawCalls", bootstrap.frameStats.drawCalls);
            map.put("triangles", bootstrap.frameStats.triangles);

            Event event = new Event(11, map);

            bootstrap.eventQueue.addEvent(event);

            // Draw counters reset only after the event is queued, so if building or queuing throws
            // they carry over to the next run.
            bootstrap.frameStats.drawCalls = 0;
            bootstrap.frameStats.triangles = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
