/*
 * Reuses ShakeDetector.Sample objects through a singly linked free list: obtain pops the head or
 * allocates when the list is empty, and recycle pushes a sample back.
 */
package com.lanviza;

/**
 * Simple free-list pool of ShakeDetector.Sample objects
 */
final class ObjectPool  {
    private ShakeDetector.Sample head;

    final ShakeDetector.Sample obtain() {
        ShakeDetector.Sample e;

        if ((e = head) == null) {
            e = new ShakeDetector.Sample();
        } else {
            head = e.next;
        }
        return e;
    }

    final void recycle(ShakeDetector.Sample poolEntry) {
        poolEntry.next = head;
        head = poolEntry;
    }
}
