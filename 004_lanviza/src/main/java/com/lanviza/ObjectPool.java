package com.lanviza;

/**
 * Simple free-list pool of PoolEntry objects
 */
final class ObjectPool  {
    private PoolEntry head;

    /**
     * Reuses the most recently recycled entry and creates one only when the list is empty; the
     * list is not synchronized.
     */
    final PoolEntry obtain() {
        PoolEntry e;

        if ((e = head) == null) {
            e = new PoolEntry();
        } else {
            head = e.next;
        }
        return e;
    }

    final void recycle(PoolEntry poolEntry) {
        poolEntry.next = head;
        head = poolEntry;
    }
}
