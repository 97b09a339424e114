package com.lanviza.screenshot;

import android.graphics.Rect;
import android.view.View;

/**
 * A view marked for screenshots, with the network name and its bounds on screen.
 */
public class AdView {
    private final String network;
    private final View view;
    private final Rect bounds;

    public AdView(String network, View view, Rect bounds) {
        this.network = network;
        this.view = view;
        this.bounds = bounds;
    }

    public String getNetwork() {
        return network;
    }

    public View getView() {
        return view;
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getRect() {
        return bounds;
    }
}
