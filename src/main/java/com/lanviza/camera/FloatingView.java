/*
 * Floating overlay window that the user can drag around the screen by touch. show adds the view to
 * the window manager as a system alert window at the last saved position, hide removes it, and
 * onTouchEvent moves it while it is shown. The last position is kept in static fields, so it
 * outlives any one instance and is reused by the next show.
 */
package com.lanviza.camera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatingView extends FrameLayout {

	private WindowManager.LayoutParams params;
	private WindowManager windowManager;
	/**
	 * Fixed size used only to centre the view under the finger while dragging; the window itself
	 * wraps its content.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Static, so the dragged position survives hide, show and new instances.
	 */
	private static int lastX = 0;
	private static int lastY = 0;

	public FloatingView(Context context) {
		super(context);
	
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.viewWidth = 144;
		this.viewHeight = 176;		
	}

	private static WindowManager.LayoutParams createLayoutParams() {
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		int flags = 0;
		// Touches outside the view go to the windows behind it, and the view never takes key
		// focus, so the app underneath stays usable.
		flags = flags | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		flags = flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.flags = flags;

		// -2 is the platform value of WRAP_CONTENT.
		final int imgWidth = -2;
		final int imgHeight = -2;
		
		params.width = imgWidth;
		params.height = imgHeight;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.format = PixelFormat.TRANSLUCENT;
		params.x = lastX;
		params.y = lastY;
		
		return params;
	}
	
	public void show(Context context) {
		try {
			this.params = createLayoutParams();
			windowManager.addView(this, this.params);
		} catch (Throwable tb) {
			Log.e("TESTFAIRYSDK", "Minor exception, ignored", tb);
		}
	}
	
	public void hide(Context context) {
		try {
			// Clearing params first makes onTouchEvent stop moving the view even if removeView
			// throws.
			this.params = null;
			windowManager.removeView(this);
		} catch (Throwable tb) {
			Log.e("TESTFAIRYSDK", "Minor exception, ignoring", tb);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	
		if(this.params != null) {
			
			int eventX = (int)ev.getRawX();
			int eventY = (int)ev.getRawY();
			
			// Example: a touch at raw (300, 500) puts the view's top-left at (228, 412), centring
			// the 144x176 box on the finger; negative results are clamped to 0 for the window.
			eventX -= this.viewWidth/2;
			eventY -= this.viewHeight/2;
			
			this.params.x = Math.max(eventX, 0);
			this.params.y = Math.max(eventY, 0);
	        
	        windowManager.updateViewLayout(this, this.params);
	        
	        lastX = eventX;
	        lastY = eventY;
			
		}
		
		return super.onTouchEvent(ev);
	}
	
}
