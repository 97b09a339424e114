/*
 * Static helpers that walk an Android view hierarchy depth-first, visiting each ViewGroup's
 * children by index. Some build descriptions of a subtree: indented text for logging, or a tree of
 * ViewNode objects whose text is masked for chosen ids. Others search a subtree, passing one
 * result list down the recursion and returning it. The rest answer structural questions such as a
 * view's index, root or ancestry, or which Activity owns a decor view. No state is kept between
 * calls.
 */
package com.lanviza.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.util.ViewNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class ViewTreeUtils {

	/**
	 * Builds one line for this view and then, recursively, one for each descendant at indent + 4,
	 * so a grandchild of the root starts with 8 spaces. Flags go into a separate status string so
	 * they land after the position and size.
	 */
	private static String dumpViewNode(View v, int indent) {
		StringBuilder sb = new StringBuilder(32);
		while (sb.length() < indent) {
			sb.append(' ');
		}
		sb.append(v.getClass().toString());
		
		// append id
		sb.append(" #").append(v.getId()).append(' ');

		// append location
		int loc[] = new int[2];
		// Coordinates are absolute screen positions, not offsets within the parent.
		v.getLocationOnScreen(loc);
		String status = "";
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			status += " TextView.text='" + tv.getText() + "'";
		}
		if (v.willNotCacheDrawing()) {
			status += " willNotCacheDrawing";
		}
		if (v.willNotDraw()) {
			status += " willNotDraw";
		}
		// The raw constant is printed, e.g. 4 for INVISIBLE or 8 for GONE.
		if (View.VISIBLE != v.getVisibility()) {
			status += " visibility=" + v.getVisibility();
		}
		if (!v.isShown()) {
			status += " !isShown";
		}

		if (v instanceof GLSurfaceView) {
			sb.append(" GLSurfaceView");
		}

		// GLSurfaceView extends SurfaceView, so a GL view gets both tags.
		if (v instanceof SurfaceView) {
			sb.append(" SurfaceView");
			if (v.getClass().getName().startsWith("maps.")) {
				sb.append(" GoogleMaps");
			}
		}

		// TextureView exists only from API 14, so the version test comes before the type check.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (v instanceof TextureView)) {
			sb.append(" TextureView");
		}

		// Measured sizes can read 0x0 before the first layout pass.
		sb.append(" (")
				.append(loc[0]).append(",").append(loc[1]).append(" ")
				.append(v.getMeasuredWidth()).append("x")
				.append(v.getMeasuredHeight()).append(")").append(status);

		if (v instanceof WebView) {
			sb.append(" url: ").append(((WebView) v).getUrl());
		}
		sb.append("\n");

		// recurse to children
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				sb.append(dumpViewNode(vg.getChildAt(i), indent + 4));
			}
		}
		return sb.toString();
	}

	private static String dumpViewTree(View root) {
		return dumpViewNode(root, 0);
	}

	// Collect the class name of a shown view, plus its shown children (child view groups are dumped as text).
	private static List getVisibleChildNames(View v) {
		// Returns an empty list for a view that is not shown; otherwise the class name, followed
		// by a nested list when the view is a group.
		ArrayList list = new ArrayList();
		if (v.isShown()) {
			list.add(v.getClass().getName());
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				ArrayList subviewList = new ArrayList();
				for (int i = 0; i < vg.getChildCount(); i++) {
					View sub = vg.getChildAt(i);
					if (sub.isShown()) {
						 if (sub instanceof ViewGroup) {
							 // Nested groups are dumped in full, and that dump does not filter out
							 // hidden descendants.
							 subviewList.add(dumpViewTree(sub));
						 } else {
							 subviewList.add(sub.getClass().getName());
						 }
					}
				}
				list.add(subviewList);
			}
		}
		return list;
	}

	// Recursively collect all objects of specified class within a view tree.
	private static List collectInstancesOf(View v, Class cls, List list) {
		// isInstance matches subclasses as well, and the starting view itself is tested.
		if (cls.isInstance(v)) {
			list.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				collectInstancesOf(vg.getChildAt(i), cls, list);
			}
		}

		return list;
	}

	/**
	 * Results come in pre-order: a parent always precedes its children.
	 */
	public static List findViewsByClass(View root, Class cls) {
		List list = new ArrayList();
		return collectInstancesOf(root, cls, list);
	}

	// Recursively collect all views whose class name starts with the given prefix within a view tree.
	private static List collectByClassPrefix(View v, String prefix, List list) {
		// Matches against the fully qualified name, so the prefix "android.widget." matches both
		// TextView and Button.
		if (v.getClass().getName().startsWith(prefix)) {
			list.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				collectByClassPrefix(vg.getChildAt(i), prefix, list);
			}
		}

		return list;
	}

	public static List findViewsByClassPrefix(View root, String prefix) {
		List list = new ArrayList();
		return collectByClassPrefix(root, prefix, list);
	}

	/**
	 * The view's parent must be a ViewGroup for the cast and child lookup to work.
	 */
	public static int indexInParent(View v) {
		ViewGroup vg = (ViewGroup) v.getParent();
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (vg.getChildAt(i) == v) {
				return i;
			}
		}
		// A view that is not found yields 0, the same as the first child.
		return 0;
	}

	/**
	 * Searches downward from possibleParent, so a view counts as its own descendant and the cost
	 * grows with the size of the subtree.
	 */
	public static boolean isDescendantOf(View possibleParent,
			View possibleDescendant) {
		if (possibleDescendant == possibleParent) {
			return true;
		}

		if (possibleParent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) possibleParent;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = vg.getChildAt(i);
				if (isDescendantOf(child, possibleDescendant)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Repeats getRootView until it returns the view itself or null; the loop guards against a root
	 * that reports yet another root.
	 */
	public static View findRootView(View v) {
		while (true) {
			if (v.getRootView() == null) {
				break;
			}

			if (v == v.getRootView()) {
				break;
			}

			v = v.getRootView();
		}

		return v;
	}

    public static List findViewsById(View root, int viewId) {
        List list = new ArrayList();
        collectViewsById(root, viewId, list);
        return list;
    }

    private static List collectViewsById(View v, int viewId, List list) {
        // Views without an id all share View.NO_ID (-1), so searching for -1 returns every id-less
        // view.
        if (v.getId() == viewId) {
            list.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                collectViewsById(vg.getChildAt(i), viewId, list);
            }
        }
        return list;
    }

    /**
     * Each key is written in its own try block, so a failed put is logged and the remaining fields
     * are still filled.
     */
    public static ViewNode viewToJson(View v, Set sensitiveIds) {
        ViewNode obj = new ViewNode();

        String name = v.getClass().toString();
        try {
            obj.put("name", name);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        int visibility = v.getVisibility();
        try {
            // The raw visibility constant is translated to a label through ViewNode's
            // visibilityNames lookup.
            obj.put("visibility", obj.visibilityNames.get(visibility));
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int x = loc[0];
        try {
            obj.put("x", x);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        int y = loc[1];
        try {
            obj.put("y", y);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        int height = v.getMeasuredHeight();
        try {
            obj.put("height", height);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        int width = v.getMeasuredWidth();
        try {
            obj.put("width", width);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        CharSequence contentDescription = v.getContentDescription();
        try {
            obj.put("contentDescription", contentDescription);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        int viewId = v.getId();
        try {
            obj.put("id", viewId);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        // Below the version check, alpha is reported as fully opaque.
        float alpha = 1.0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alpha = v.getAlpha();
        }
        try {
            obj.put("alpha", alpha);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        boolean focusable = v.isFocusable();
        try {
            obj.put("focusable", focusable);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        boolean enabled = v.isEnabled();
        try {
            obj.put("enabled", enabled);
        } catch (JSONException e) {
            Log.d("TESTFAIRYSDK", "ViewNode error", e);
        }

        if (v instanceof TextView) {
            TextView tv = (TextView) v;

            // The set is queried with a boxed Integer, so it must hold Integer ids for masking to
            // apply.
            if (sensitiveIds.contains(v.getId())) {
                // mask value
                obj.setText((CharSequence) "*****");
            } else {
                obj.setText(tv.getText());
            }

        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                // Children are converted recursively with the same mask set and appended in index
                // order.
                ViewNode child = viewToJson(vg.getChildAt(i), sensitiveIds);
                try {
                    // The array is fetched, appended to and stored back on each iteration; if any
                    // step throws, the error is logged and only that child is left out.
                    JSONArray children = obj.getJSONArray("children");
                    children.put(child);
                    obj.put("children", children);
                } catch (JSONException e) {
                    Log.d("TESTFAIRYSDK", "ViewNode error", e);
                }
            }
        }

        return obj;
    }

    /**
     * Returns the Activity of the last decor view that belongs to an Activity. Returns null for a
     * null or empty array, or when none matches. An activity's decor view has a DecorContext (API
     * 24 on); the views inside it carry the Activity, possibly wrapped in a theme.
     */
    public static Activity findActivity(View[] decorViews) {
        if (decorViews == null || decorViews.length == 0) {
            return null;
        }

        Activity someActivity = null;
        for (View view : decorViews) {
            // The first child's context is used because the decor view's own context is not the
            // Activity.
            Context context = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                    ? ((ViewGroup) view).getChildAt(0).getContext() : view.getContext();
            // Unwraps theme and other wrappers until an Activity or a non-wrapper context is
            // reached.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) {
                // A later match overwrites an earlier one, which is why the last matching decor
                // view wins.
                someActivity = (Activity) context;
            }
        }

        return someActivity;
    }

}
