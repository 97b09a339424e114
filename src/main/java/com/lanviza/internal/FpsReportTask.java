/*
 * Timer task that takes the frame count gathered since its last run, calls resetFps(0), and queues
 * one render-stats event holding the count, draw calls and triangles.
 */
package com.lanviza.internal;

import com.lanviza.Event;
import com.lanviza.stats.FrameStats;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * FPS report to server
 */
final class FpsReportTask extends TimerTask {
	private Bootstrap2 bootstrap;

	private FpsReportTask(final Bootstrap2 bootstrap) {
		this.bootstrap = bootstrap;
	}
	
    @Override
    public final void run() {
		int fps = bootstrap.frameCounter;
		bootstrap.resetFps(0);
		
		// report fps back to server
		if (fps > 0) {
			try {
	            Map<String, Object> extraData = new HashMap<String, Object>();
	            extraData.put("fps", fps);
	            extraData.put("drawCalls", bootstrap.frameStats.drawCalls);
	            extraData.put("triangles", bootstrap.frameStats.triangles);
	            Event fpsEvent = new Event(11, extraData); // render stats
	            bootstrap.eventQueue.add(fpsEvent);
	            // The counters are zeroed only after their values are in the event map.
	            FrameStats frameStats = bootstrap.frameStats;
	            frameStats.drawCalls = 0;
	            frameStats.triangles = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
