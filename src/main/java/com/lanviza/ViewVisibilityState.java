/*
 * Records a view's visibility when built so restore() can set that same view back to it.
 */
package com.lanviza;

import android.view.View;

import com.lanviza.screenshot.Restorable;

public class ViewVisibilityState implements Restorable {

    private static boolean debug = false;
    public View view;
    public int visibility;

    public ViewVisibilityState() {
	}

    private ViewVisibilityState(View view) {
		this.view = view;
		this.visibility = view.getVisibility();
	}

	@Override
	public void restore() {
		this.view.setVisibility(this.visibility);
	}

}
