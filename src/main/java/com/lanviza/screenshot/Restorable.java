package com.lanviza.screenshot;

/**
 * A change made to a view for one capture, undone by restore() once the frame is drawn.
 */
public interface Restorable {
    void restore();
}
