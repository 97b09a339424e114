package com.lanviza.screenshot;

import java.util.ArrayList;
import java.util.List;

/**
 * The Restorable changes made to a view tree for one capture, in the order they were made.
 */
final class RestorerList {
    final List items = new ArrayList();
}
