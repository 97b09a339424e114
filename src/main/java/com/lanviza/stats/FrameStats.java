package com.lanviza.stats;

/**
 * GL draw counters reported with the frame rate; the fps report sends and then clears them.
 */
public final class FrameStats {

	public int drawCalls;

	public int triangles;
}
