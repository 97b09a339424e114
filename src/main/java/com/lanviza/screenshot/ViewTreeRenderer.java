package com.lanviza.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.BitmapSurfaceHolder;
import com.lanviza.ResourceStrings;
import com.lanviza.api.ViewTree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Traverses the {@link View} tree and renders it to a {@link Bitmap}. This class is also
 * responsible for handling secure views. Please be careful with adding functionality
 * to this class and make sure any code added is correct and hardened.
 */
public final class ViewTreeRenderer {

  /**
   * Sink which captured data is sent to
   */
  private final ScreenshotSink screenshotSink;

  /**
   * Image we render the UI to. If no need to resize, the same image will be rendered with same capacity
   */
  private Bitmap bitmap = null;

  /**
   * Constant we use for input type for password fields
   */
  private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

  /**
   * Constant we use for input type for numeric password (PIN) fields
   */
  private static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

  /**
   * Constant for fully transparent color
   */
  private static final int TRANSPARENT_COLOR = Color.argb(0, 0, 0, 0);

  /**
   * When set, every visible EditText is hidden instead of only password fields.
   */
  private boolean hideInputs = false;

  private static final String UNITY_PLAYER_CLASS_NAME = "com.unity3d.player.UnityPlayer";

  /**
   * Creates a renderer
   *
   * @param screenshotSink Sink to deliver captured image
   */
  public ViewTreeRenderer(ScreenshotSink screenshotSink) {
    this.screenshotSink = screenshotSink;
  }

  /**
   * Scans in the view tree under `root` to find SurfaceViews and places overlay views over them so they
   * can be captured. Also hides password fields (or all inputs) and secure views.
   *
   * @param root      The root view to start from
   * @param hiddenIds Set of Ids which must not be rendered, for privacy.
   * @param sink      Sink the capture is delivered to, may be null
   * @param stack     List the restorers are added to as each change is made
   * @return A list of restorables that should be executed after the rendering cycle to restore the view to its original state.
   */
  private RestorerList collectSurfaceOverlays(View root, Set hiddenIds, ScreenshotSink sink, RestorerList stack) {

    // Every change made to a view below is paired with a restorer in this list. capture() undoes
    // them right after drawing, also when this method or the drawing throws.

    List surfaceViews = ViewTree.findViewsByClass(root, SurfaceView.class);

    for (Iterator it = surfaceViews.iterator(); it.hasNext(); ) {

      SurfaceView surface = (SurfaceView) it.next();

      // The restorer is added only when the flag was set, because it always restores it to true.
      if (surface.willNotDraw()) {
        surface.setWillNotDraw(false);
        stack.items.add(new WillNotDrawRestorer(surface));
      }

      ViewGroup vg = (ViewGroup) surface.getParent();

      if (surface instanceof GLSurfaceView) {
          // The overlay is inserted right after the surface in its parent, so it draws on top. It
          // is laid out by hand to the surface bounds because it gets no layout pass before this
          // draw.
          int i = ViewTree.indexInParent(surface);
          SurfaceCoverView overlay = new SurfaceCoverView(surface.getContext(), (GLSurfaceView) surface);
          overlay.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
          overlay.invalidate();
          overlay.setWillNotDraw(false);
          vg.addView(overlay, i + 1);
          stack.items.add(new ViewRemover(overlay));
      }

      // Matching is by exact class name, so subclasses are not matched.
      if (surface.getClass().getName().equals(ResourceStrings.COVERED_SURFACE_CLASS)) {
          ViewGroup vg1 = (ViewGroup) surface.getParent();
          int i = ViewTree.indexInParent(surface);
          SurfaceCoverView overlay = new SurfaceCoverView(surface.getContext());
          overlay.setSurfaceView(null);
          overlay.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
          vg1.addView(overlay, i + 1);
          overlay.invalidate();
          stack.items.add(new ViewRemover(overlay));
      }

      BitmapSurfaceHolder surfaceHolder;
      // The holder lookup runs only when the class name matches. A null holder means no overlay is
      // added.
      if (surface.getClass().getName().equals(ResourceStrings.HOLDER_SURFACE_CLASS) && ((surfaceHolder = extractSurfaceHolder(surface, sink)) != null)) {
        ViewGroup vg1 = (ViewGroup) surface.getParent();
        int i = ViewTree.indexInParent(surface);
        CameraOverlayView overlay = new CameraOverlayView(surface.getContext());
        overlay.setSurfaceHolder(surfaceHolder);
        overlay.layout(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom());
        vg1.addView(overlay, i + 1);
        overlay.invalidate();
        stack.items.add(new ViewRemover(overlay));
      }
    }

    // The two branches are exclusive. This one hides password fields only, and the one below hides
    // every visible EditText.
    if (!hideInputs) {
      List editTexts = ViewTree.findViewsByClass(root, TextView.class);
      Iterator editIt = editTexts.iterator();
      while (editIt.hasNext()) {
        TextView textView = (TextView) editIt.next();
        // The mask keeps the class bit and the password variation bit, and both must be set. For
        // example, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD gives 0x81 & 0x81 == 0x81. A
        // numeric password (PIN) is matched the same way, with 0x12.
        if ((((textView.getInputType() & (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD))
                == PASSWORD_INPUT_TYPE)
                || ((textView.getInputType() & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE))
                && (textView.getVisibility() == View.VISIBLE)) {
          // The restorer is created before the color change so that it records the original
          // colors.
          stack.items.add(new TextColorRestorer(textView));
          textView.setTextColor(TRANSPARENT_COLOR);
        }
      }
    }

    if (hideInputs) {
      List editTexts = ViewTree.findViewsByClass(root, EditText.class);
      Iterator editIt = editTexts.iterator();
      while (editIt.hasNext()) {
        TextView textView = (TextView) editIt.next();
        if ((textView.getVisibility() == View.VISIBLE)) {
          stack.items.add(new TextColorRestorer(textView));
          textView.setTextColor(TRANSPARENT_COLOR);
        }
      }
    }

    for (Iterator it = hiddenIds.iterator(); it.hasNext(); ) {
      // Elements of hiddenIds must be Integer. Any other type throws here, and capture() then
      // delivers an empty result.
      List secureViews = ViewTree.findViewsById(root, ((Integer) it.next()).intValue());
      for (Iterator viewIt = secureViews.iterator(); viewIt.hasNext(); ) {
        View secureView = (View) viewIt.next();
        // Built before setAlpha(0) so that it records the original alpha.
        AlphaRestorer restorer = new AlphaRestorer(secureView);

        secureView.setAlpha(0);

        stack.items.add(restorer);
      }
    }

    return stack;

  }

  private static BitmapSurfaceHolder extractSurfaceHolder(SurfaceView surface, ScreenshotSink sink) {
    try {
      Class clazz = surface.getClass();
      // Reads a field by name through reflection. Any failure, such as a missing field or denied
      // access, returns null and no overlay is added.
      Field f = clazz.getDeclaredField(ResourceStrings.HOLDER_FIELD);
      f.setAccessible(true);
      Object overlayHolder = f.get(surface);
      BitmapSurfaceHolder holder;

      // A value of another type is left on the surface and null is returned.
      if (!(overlayHolder instanceof BitmapSurfaceHolder)) {
        Log.d("TESTFAIRYSDK", ResourceStrings.HOLDER_MISMATCH_MESSAGE);
        holder = null;
        Log.d("TESTFAIRYSDK", ResourceStrings.HOLDER_CLEARED_MESSAGE + overlayHolder);
      } else {
        holder = (BitmapSurfaceHolder) overlayHolder;
      }

      f.setAccessible(false);
      return holder;
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Given a set of {@link Restorable} objects, calls restore() on all of them replacing the object previously
   * modified
   *
   * @param restorables Restorable items
   */
  private static void restoreAll(RestorerList restorables) {
    // Restorers run in the order they were added.
    Iterator revIt = restorables.items.iterator();
    while (revIt.hasNext()) {
      ((Restorable) revIt.next()).restore();
    }
  }

  /**
   * Modifies Options to hide inputs
   *
   * @param hideInputs New value for option
   */
  public final void setHideInputs(boolean hideInputs) {
    this.hideInputs = hideInputs;
  }

  /**
   * Renders view tree starting with {@code root} and delivers it to {@code screenshotSink}
   *
   * @param root      Root of the tree to be drawn
   * @param hiddenIds SecureView IDs to be excluded from capture
   * @param adviews   List of advertisement views automatically collected
   */
  public final void capture(View root, Set hiddenIds, List adviews) {
    try {

      // prevent rendering screenshots on older APIs when secure views might not be protected
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && hiddenIds.size() > 0) {
        Log.v("TESTFAIRYSDK", "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
        screenshotSink.deliverEmpty(null, null);
        return;
      }


      // Bitmap.createBitmap rejects non-positive sizes, so an unlaid-out root is delivered as
      // empty.
      if (root.getWidth() <= 0 || root.getHeight() <= 0) {
        screenshotSink.deliverEmpty(null, null);
        return;
      }

      // The bitmap is reused across captures while its size matches the root. A size mismatch
      // drops it so that a new one is allocated.
      if (bitmap != null && (bitmap.getWidth() != root.getWidth() || bitmap.getHeight() != root.getHeight())) {
        bitmap = null;
      }

      if (bitmap == null) {
        try {
          bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
          Log.e("TESTFAIRYSDK", ResourceStrings.BITMAP_ALLOCATION_FAILED_MESSAGE);
          // Leaving bitmap null makes the next capture try the allocation again.
          bitmap = null;
          screenshotSink.deliverEmpty(null, null);
          return;
        }
      }

      // list of items that we should return to their original state
      RestorerList restorables = new RestorerList();
      Canvas c;
      try {
        collectSurfaceOverlays(root, hiddenIds, screenshotSink, restorables);

        // render everything, over nothing left from the previous capture
        c = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        root.draw(c);
      } finally {
        // return all items to their original state
        restoreAll(restorables);
      }

      if (adviews != null) {
        // Ad views are drawn after the root is restored, so they land on top of the frame.
        drawSubviews(c, hiddenIds, adviews);
      }

      // Null when no marked views exist.
      List admodViews = collectMarkedViews(root);

      // deliver the captured screenshot and decomposed view tree to interested party
      screenshotSink.deliver(bitmap, ViewTree.snapshotView(root, hiddenIds), admodViews);

    } catch (Exception e) {
      Log.e("TESTFAIRYSDK", "Exception while drawing view tree", e);
      screenshotSink.deliverEmpty(null, null);
    }
  }

  /**
   * Scans in the view tree under `root` to find views that have been marked for screenshot explicitly.
   * Such views are found by the class name `ResourceStrings.MARKED_VIEW_CLASS`.
   *
   * @param root The root view to scan.
   * @return A list of AdView objects, or null if none were found.
   */
  private static List collectMarkedViews(View root) {

    List views = ViewTree.findViewsByClassName(root, ResourceStrings.MARKED_VIEW_CLASS);

    // Returns null rather than an empty list.
    if (views.size() == 0) {
      return null;
    }

    List result = new ArrayList();

    Iterator viewsIt = views.iterator();

    while (viewsIt.hasNext()) {
      View adView = (View) viewsIt.next();

      int width = adView.getMeasuredWidth();
      int height = adView.getMeasuredHeight();

      // Unmeasured views of size 0 are skipped. A view at screen position (10,20) measuring 100x50
      // gets Rect(10,20,110,70).
      if (width > 0 && height > 0) {
        int[] location = new int[2];
        adView.getLocationOnScreen(location);
        Rect screenRect = new Rect(location[0], location[1], location[0] + width, location[1] + height);
        AdView adViewData = new AdView(ResourceStrings.MARKED_VIEW_CLASS, adView, screenRect);
        result.add(adViewData);
      }
    }

    return result;
  }

  /**
   * Renders subviews to the captured screenshot
   *
   * @param c           Canvas we are using
   * @param hiddenIds   Set of Ids which must not be rendered, for privacy.
   * @param subviews    List of Views that should be drawn
   */
  private void drawSubviews(Canvas c, Set hiddenIds, List subviews) {
    // obtain topmost location
    int[] subviewLocation = new int[2];

    Matrix m = new Matrix();

    Iterator svIt = subviews.iterator();
    while (svIt.hasNext()) {
      View av = (View) svIt.next();
      // The int id is autoboxed to Integer, matching the Integer ids held in hiddenIds.
      if (hiddenIds.contains(av.getId())) {
        continue;
      }

      av.getLocationOnScreen(subviewLocation);

      // prepare translation matrix
      m.setTranslate(subviewLocation[0], subviewLocation[1]);

      // translate canvas to proper position
      c.setMatrix(m);

      // list of items that we should return to their original state
      RestorerList restorables = new RestorerList();
      try {
        collectSurfaceOverlays(av, hiddenIds, null, restorables);

        av.draw(c);
      } finally {
        // return views to the original state
        restoreAll(restorables);
      }
    }
  }
}
