package com.lanviza.api;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanviza.util.ViewNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Utilities for walking, searching and describing trees of views.
 */
public class ViewTree {

    /**
     * Holds a url, file, flag and listener for the download thread, alongside static helpers that
     * walk view trees.
     */
    File file;
    String url;
    boolean cancelled;
    DownloadListener listener;

    public ViewTree(final String url, final File file) {
        this.url = url;
        this.file = file;
    }

    /**
     * Sets the cancelled flag
     */
    public final void cancel() {
        cancelled = true;
    }

    /**
     * Set the listener
     */
    public final void setListener(final DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the cancelled flag and starts the download thread
     */
    public final void start() {
        // The flag is cleared before the thread starts. The thread gets this instance.
        cancelled = false;
        Thread downloadThread = new DownloadThread(this);
        downloadThread.start();
    }

    public ViewTree() {
    }

    /**
     * One line per view, listing class, id, screen position, measured size and flags. Children are
     * indented four more spaces, so depths 0, 1, 2 indent 0, 4, 8.
     */
    final public static String describeView(final View view, final int numberOfSpaces) {
        StringBuilder description = new StringBuilder(32);

        for (int i = 0; i < numberOfSpaces; i++) {
            description.append(' ');
        }

        description.append(view.getClass().toString());
        description.append(" #");
        description.append(view.getId());
        description.append(' ');

        int[] xy = new int[2];
        view.getLocationOnScreen(xy);

        String flags = "";
        if (view instanceof TextView) {
            // Text is written unmasked here, unlike in snapshotView.
            flags += " TextView.text='" + ((TextView) view).getText() + "'";
        }
        if (view.willNotCacheDrawing()) {
            flags += " willNotCacheDrawing";
        }
        if (view.willNotDraw()) {
            flags += " willNotDraw";
        }
        if (view.getVisibility() != View.VISIBLE) {
            flags += " visibility=" + view.getVisibility();
        }
        if (!view.isShown()) {
            flags += " !isShown";
        }
        if (view instanceof GLSurfaceView) {
            description.append(" GLSurfaceView");
        }
        if (view instanceof SurfaceView) {
            description.append(" SurfaceView");
            // Any SurfaceView whose class name starts with "maps." is also tagged GoogleMaps.
            if (view.getClass().getName().startsWith("maps.")) {
                description.append(" GoogleMaps");
            }
        }
        // TextureView is referenced only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view instanceof TextureView) {
                description.append(" TextureView");
            }
        }
        description.append(" (").append(xy[0]).append(",").append(xy[1]).append(" ").append(view.getMeasuredWidth()).append("x").append(view.getMeasuredHeight()).append(")");
        description.append(flags);
        if (view instanceof WebView) {
            description.append(" url: ").append(((WebView) view).getUrl());
        }
        description.append("\n");

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                description.append(describeView(group.getChildAt(i), numberOfSpaces + 4));
            }
        }

        return description.toString();
    }

    /**
     * Generate a view tree
     *
     * @param view The view to tree-fy
     * @return The described tree
     */
    public final static String describeTree(final View view) {
        return describeView(view, 0);
    }

    /**
     * Collect the class name of a visible view and of its visible children
     */
    @SuppressWarnings("unused")
    private final static List collectVisibleClasses(final View view) {
        List <Object> classnames = new ArrayList<Object>();
        if (view.isShown()) {
            classnames.add(view.getClass().getName());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                List <Object> children = new ArrayList<Object> ();
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.isShown()) {
                        if (child instanceof ViewGroup) {
                            children.add(describeTree(child)); 
                        } else {
                            children.add(child.getClass().getName());
                        }
                    }
                }
                classnames.add(children);
            }
        }
        return classnames;
    }

    /**
     * Collect descendants of a certain type
     *
     * @param view The view to search for
     * @return List of descendants matching the class
     */
    @SuppressWarnings("rawtypes")
    private final static List collectByClass(final View view, final Class clazz, final List<View> list) {
        // isInstance also matches subclasses. The walk is pre-order, and the passed list is both
        // filled and returned.
        if (clazz.isInstance(view)) {
            list.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            final int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                collectByClass(group.getChildAt(i), clazz, list);
            }
        }
        return list;
    }

    /**
     * Find all views with a certain type
     *
     * @param view  The view to search for
     * @param clazz The class to match
     * @return List of descendants matching the class
     */
    @SuppressWarnings("rawtypes")
    public final static List findViewsByClass(final View view, final Class clazz) {
        return collectByClass(view, clazz, new ArrayList<View>());
    }

    /**
     * Collect descendants matching a class name
     *
     * @param parent    The view to search for
     * @param className The class name to match
     * @return List of descendants matching the class name
     */
    @SuppressWarnings("rawtypes")
	final private static List collectByClassName(final View parent, final String className, final List list) {
        // Prefix match, so "android.widget.Text" matches TextView and any class whose name starts
        // with it.
        if (parent.getClass().getName().startsWith(className)) {
            list.add(parent);
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            final int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                collectByClassName(group.getChildAt(i), className, list);
            }
        }
        return list;
    }

    /**
     * Find al views matching a certain class name
     *
     * @param parent    The view to search for
     * @param className The class name to match
     * @return List of descendants matching the class name
     */
    @SuppressWarnings("rawtypes")
	public final static List findViewsByClassName(final View parent, final String className) {
        return collectByClassName(parent, className, new ArrayList<View>());
    }

    /**
     * Get my child index in the parent
     *
     * @return Child index
     */
    public final static int indexInParent(final View child) {
        // The parent must be a ViewGroup. Returns 0 when the child isn't found, the same as for
        // the first child.
        ViewGroup group = (ViewGroup) child.getParent();
        final int childCount = group.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            if (group.getChildAt(i) == child) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Whether the parent contains the child
     *
     * @param parent The parent
     * @param child  The child
     * @return Whether the child is in the containment-tree of parent/descendant relationship
     */
    public final static boolean containsView(final View parent, final View child) {
        // A view counts as containing itself. The search is depth-first.
        if (parent == child) {
            return true;
        }

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            final int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                if (containsView(group.getChildAt(i), child)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Given a view, walk up to the root
     *
     * @return The root
     */
    public final static View getRootOf(final View v) {
        View current = v;
        // Stops when getRootView returns null or the view itself.
        while (current.getRootView() != null && current != current.getRootView()) {
            current = current.getRootView();
        }
        return current;
    }

    /**
     * Gather all views with a certain id
     */
    final public static List findViewsById(final View parent, final int id) {
        List <Object> list = new ArrayList<Object> ();
        collectById(parent, id, list);
        return list;
    }

    /**
     * Collect all views with a certain id
     */
    @SuppressWarnings("rawtypes")
	final private static List collectById(final View parent, final int id, final List list) {
        // Searching for View.NO_ID collects every view that has no id.
        if (parent.getId() == id) {
            list.add(parent);
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); ++i) {
                collectById(group.getChildAt(i), id, list);
            }
        }
        return list;
    }

    /**
     * Describe this view by taking a snapshot
     */
    @SuppressWarnings("deprecation")
    final public static ViewNode snapshotView(final View view, final Set<Integer> hiddenIds) {
        ViewNode node = new ViewNode();
        node.setName(view.getClass().toString());
        node.setVisibility(view.getVisibility());

        int[] xy = new int[2];
        view.getLocationOnScreen(xy);

        node.setX(xy[0]);
        node.setY(xy[1]);
        node.setHeight(view.getMeasuredHeight());
        node.setWidth(view.getMeasuredWidth());

        node.setContentDescription(view.getContentDescription());
        node.setId(view.getId());

        // Below API 14 alpha is reported as 1.
        node.setAlpha(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? view.getAlpha() : 1f);
        node.setFocusable(view.isFocusable());
        node.setEnabled(view.isEnabled());

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // if we should mask that thing
            if (hiddenIds.contains(view.getId())) {
                node.setText("*****");
            } else {
                node.setText(textView.getText());
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                node.addChild(snapshotView(group.getChildAt(i), hiddenIds));
            }
        }
        return node;
    }

    /**
     * Returns the activity of the last view whose context
     * is an Activity
     *
     * @param views Some views
     * @return An activity or null, if something's off
     */
    final public static Activity findActivity(final View[] views) {
        Activity activity = null;
        // A null or empty array gives null.
        if (views == null || views.length == 0) {
            return null;
        }
        // find an activity, this is the target
        for (final View view : views) {
            // Views whose context is not an Activity are skipped. The last match wins, and the
            // result is null if none match.
            if (view.getContext() instanceof Activity) {
                activity = (Activity) view.getContext();
            }
        }
        return activity;
    }
}
