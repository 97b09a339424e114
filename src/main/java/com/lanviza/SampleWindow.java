/*
 * Keeps a sliding window of timestamped shake or no-shake samples as a linked list from head to
 * tail, with nodes reused through an object pool. Each add first evicts samples older than half a
 * second from the head, stopping once fewer than four are left, then appends the new sample.
 * flaggedCount tracks how many held samples are shakes. isStable reports true when the window
 * spans at least a quarter second and enough samples are flagged.
 */
package com.lanviza;

import java.util.ArrayList;
import java.util.List;

final class SampleWindow {
    private final static long windowNanos = 500000000L;
    private final static long minSpanNanos = 250000000L;
    private final static int minCount = 4;

    private final ObjectPool pool = new ObjectPool();
    private ShakeDetector.Sample head, tail;
    private int size, flaggedCount;

    final void add(long timestamp, boolean isShake) {
        long windowStart = timestamp - windowNanos;
        ShakeDetector.Sample entry;

        // The test is strictly greater than zero, so a sample exactly 500 ms older than the new
        // timestamp is kept.
        while (size >= minCount && head != null && 0 < windowStart - head.timestamp) {
            entry = head;
            if (entry.value) flaggedCount--;
            size--;
            head = entry.next;
            if (head == null) tail = null;
            pool.recycle(entry);
        }

        entry = pool.obtain();
        entry.timestamp = timestamp;
        entry.value = isShake;
        entry.next = null;

        // Setting head only when it is null also covers the case where eviction has just emptied
        // the list.
        if (tail != null) tail.next = entry;
        tail = entry;
        if (head == null) head = entry;
        size++;
        if (isShake) flaggedCount++;
    }

    /**
     * Every node is returned to the pool before the counters are reset, so later adds can reuse
     * them.
     */
    final void clear() {
        while (head != null) {
            ShakeDetector.Sample entry = head;
            head = entry.next;
            pool.recycle(entry);
        }
        tail = null;
        size = 0;
        flaggedCount = 0;
    }

    private void trimOld(final long now) {
        while (size >= minCount && head != null && 0 < now - head.timestamp) {
            ShakeDetector.Sample entry = head;
            if (entry.value) flaggedCount--;
            size--;
            head = entry.next;
            if (head == null) tail = null;
            pool.recycle(entry);
        }
    }

    private List toList() {
        List list = new ArrayList();
        for (ShakeDetector.Sample entry = head; entry != null; entry = entry.next) {
            list.add(entry);
        }
        return list;
    }

    final boolean isStable() {
        // The threshold (size >> 1) + (size >> 2) rounds each term down: size 4 needs 3 flagged
        // and size 7 needs 3 + 1 = 4, which is below the exact three quarters of 5.25.
        return tail != null && head != null &&
                tail.timestamp - head.timestamp >= minSpanNanos &&
                flaggedCount >= (size >> 1) + (size >> 2);
    }
}
