package com.lanviza.analytics;

import com.lanviza.core.OfflineEventManager;
import com.lanviza.upload.EventManager;

/**
 * Common base of the analytics trackers: holds the queue that their events go to.
 */
public abstract class BaseTracker {

    protected EventManager eventQueue;

    protected OfflineEventManager eventManager;

    protected BaseTracker(EventManager eventQueue) {
        this.eventQueue = eventQueue;
    }

    protected BaseTracker(OfflineEventManager eventManager) {
        this.eventManager = eventManager;
    }
}
