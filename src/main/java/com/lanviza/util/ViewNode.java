/*
 * Builds a JSON description of a single view: a JSONObject whose setters store position, size,
 * visibility, text, id, alpha, focus and enabled state under fixed keys, and whose children array
 * lets nodes nest into a tree. The constructor seeds an empty children array so addChild can
 * append from the first call. Every setter logs and swallows JSONException, so a rejected value
 * leaves that key as it was instead of aborting the caller's walk over the view tree.
 */
package com.lanviza.util;

import android.util.Log;
import android.view.View;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * JSON wrapper of JSONObject specialized in views
 *
 */
public final class ViewNode extends JSONObject {

	private static final String KEY_NAME = "name";
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";
	private static final String KEY_WIDTH = "width";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_VISIBILITY = "visibility";
	private static final String KEY_TEXT = "text";
	private static final String KEY_CHILDREN = "children";
	private static final String KEY_ID = "id";
	private static final String KEY_ALPHA = "alpha";
	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_FOCUSABLE = "focusable";
	private static final String KEY_CONTENT_DESCRIPTION = "contentDescription";

	/**
	 * Seeding children here is what lets addChild call getJSONArray without failing on a missing
	 * key when the first child arrives.
	 */
	public ViewNode() {
		super();
		try {
			put(KEY_CHILDREN, new JSONArray());
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	/**
	 * Keys are the View visibility constants boxed as Integer, so the int passed to setVisibility
	 * boxes to a matching key; any other int finds no entry.
	 */
	public HashMap visibilityNames = new HashMap() {{
		put(View.INVISIBLE, "invisible");
		put(View.VISIBLE, "visible");
		put(View.GONE, "gone");
	}};

	public final void setName(String name) {
		try {
			put(KEY_NAME, name);
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	public final void setX(int x) {
		try {
			put(KEY_X, x);	
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	public final void setY(int y) {
		try {
			put(KEY_Y, y);	
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	public final void setWidth(int width) {
		try {
			put(KEY_WIDTH, width);
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	public final void setHeight(int height) {
		try {
			put(KEY_HEIGHT, height);
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	/**
	 * An int outside the three View constants maps to null, and JSONObject.put with a null value
	 * removes the key rather than storing it, so an unknown value erases any earlier visibility.
	 */
	public final void setVisibility(int visibility) {
		try {
			put(KEY_VISIBILITY, visibilityNames.get(visibility));
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	public final void setText(CharSequence text) {
		try {
			put(KEY_TEXT, text);	
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	/**
	 * getJSONArray returns the stored array, so appending to it already updates this node; if
	 * children was overwritten with a non-array value, getJSONArray throws, the error is logged
	 * and the child is dropped.
	 */
	public final void addChild(JSONObject child) {
		JSONArray children = null;
		try {
			children = getJSONArray(KEY_CHILDREN);
			children.put(child);
			put(KEY_CHILDREN, children);
		} catch (JSONException e) {
			Log.d("TESTFAIRYSDK", "ViewNode error", e);
		}
	}

	public final void setContentDescription(CharSequence contentDescription) {
		try {
			put(KEY_CONTENT_DESCRIPTION, contentDescription);
		} catch (JSONException ignored) {
			Log.d("TESTFAIRYSDK", "ViewNode error", ignored);
		}
	}

	public final void setId(int id) {
		try {
			put(KEY_ID, id);
		} catch (JSONException ignored) {
			Log.d("TESTFAIRYSDK", "ViewNode error", ignored);
		}
	}

	/**
	 * The float widens to double, and JSONObject rejects NaN and infinite doubles with
	 * JSONException, so such an alpha is logged and not stored.
	 */
	public final void setAlpha(float alpha) {
		try {
			put(KEY_ALPHA, alpha);
		} catch (JSONException ignored) {
			Log.d("TESTFAIRYSDK", "ViewNode error", ignored);
		}
	}

	public final void setFocusable(boolean focusable) {
		try {
			put(KEY_FOCUSABLE, focusable);
		} catch (JSONException ignored) {
			Log.d("TESTFAIRYSDK", "ViewNode error", ignored);
		}
	}

	public final void setEnabled(boolean enabled) {
		try {
			put(KEY_ENABLED, enabled);
		} catch (JSONException ignored) {
			Log.d("TESTFAIRYSDK", "ViewNode error", ignored);
		}
	}
}
