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
import com.lanviza.StringConstants;
import com.lanviza.util.ViewNode;
import com.lanviza.view.ViewTreeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Draws a view tree into a reused bitmap and hands it to the sink. Password text, EditTexts in
 * secure mode and secure ids are hidden only while drawing.
 */
public final class ScreenshotCapturer
{
    private final ScreenshotSink sink;

    // when set, all visible EditText contents are hidden
    private boolean secure = false;

    // input type bits of a password text field
    private static final int PASSWORD_INPUT_TYPE = 129;
    // input type bits of a numeric password (PIN) field
    private static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    /**
     * Alpha 0, so text drawn in this colour leaves no pixels but keeps its layout.
     */
    private static final int TRANSPARENT = Color.argb( 0,0,0,0 );

    private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";

    // this bitmap is reused across captures; it's too expensive
    // to keep allocating when we get images at a high rate.
    private Bitmap bitmap = null;

    public static interface CaptureListener
    {
        void onStart();
        void onRelease();
        void onFinish();
    }

    public ScreenshotCapturer( ScreenshotSink sink )
    {
        this.sink = sink;
    }

    /**
     * Entries are added as each change is made and undone in that order by runRestores.
     */
    static final class RestoreList
    {
        // we'd like to fill this list with Restorable objects that we need to 'unroll' later on
        public List views = new ArrayList();
    }

    /**
     * Temporarily alters the live tree: redraw flags, extra mirror or overlay views, transparent
     * text and zero alpha, each recorded in the given list as it is made. Every call must be
     * followed by runRestores on that list after drawing, also when either throws, or the
     * on-screen UI stays altered.
     */
    private RestoreList collectViews( final View view, final Set secureViewIds, ScreenshotSink renderSink, RestoreList restoreList )
    {
        int i;


        // find all surface views in the tree
        ArrayList surfaceViews = ( ArrayList ) ViewTreeUtils.findViewsByClass( view, android.view.SurfaceView.class );
        for( i=0; i<surfaceViews.size(); i++ )
        {
            SurfaceView surfaceView = ( SurfaceView ) surfaceViews.get( i );
            // make sure the surface view draws; restored afterwards
            if( surfaceView.willNotDraw() )
            {
                surfaceView.setWillNotDraw( false );
                WillNotDrawRestorer restore = new WillNotDrawRestorer( surfaceView );
                restoreList.views.add( restore );
            }

            // A SurfaceView whose parent is not a ViewGroup fails this cast; capture catches the
            // exception and reports an empty capture.
            ViewGroup parent = ( ViewGroup ) surfaceView.getParent();

            // handle GLSurfaceViews, mirror contents of them.
            if( surfaceView instanceof GLSurfaceView )
            {
                final int index = ViewTreeUtils.indexInParent( surfaceView );

                GLSurfaceView gvV = ( GLSurfaceView ) surfaceView;

                // create a new surfaceview that we can mirror content in
                SurfaceCoverView surfaceMirror = new SurfaceCoverView( surfaceView.getContext(), gvV );
                // Laid out by hand with the surface's bounds, because it is added mid-capture
                // without a layout pass.
                surfaceMirror.layout( surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom() );
                surfaceMirror.invalidate();
                surfaceMirror.setWillNotDraw( false );


                // place the new view on top of the GL view
                parent.addView( surfaceMirror, index + 1 );

                ViewRemover surfaceViewRestore = new ViewRemover( surfaceMirror );
                restoreList.views.add( surfaceViewRestore );
            }


            // place an empty mirror on top of views of this class
            if( surfaceView.getClass().getName().equals( StringConstants.classNameTextureView ) )
            {

                int index = ViewTreeUtils.indexInParent( surfaceView );

                ViewGroup vG = ( ViewGroup ) surfaceView.getParent();

                // create a new surfaceview that we can mirror content in
                SurfaceCoverView surfaceMirror = new SurfaceCoverView( surfaceView.getContext() );
                surfaceMirror.setSurfaceView( null );
                surfaceMirror.layout( surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom() );

                // place the new view on top of the GL view
                vG.addView( surfaceMirror, index + 1 );

                surfaceMirror.invalidate();

                ViewRemover surfaceViewRestore = new ViewRemover( surfaceMirror );
                restoreList.views.add( surfaceViewRestore );
            }

            // handle overlay renderers, mirror contents of them.
            if( surfaceView.getClass().getName().equals(StringConstants.classNameOverlay) )
            {
                // Null when the field is missing or holds no renderer; then no overlay view is
                // added.
                BitmapSurfaceHolder renderer = findOverlay( surfaceView, renderSink );
                if( renderer != null )
                {

                    ViewGroup vG = ( ViewGroup ) surfaceView.getParent();

                    int index = ViewTreeUtils.indexInParent( surfaceView );

                    CameraOverlayView overlayView = new CameraOverlayView( surfaceView.getContext() );
                    overlayView.setSurfaceHolder( renderer );
                    overlayView.layout( surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom() );

                    // place the new view on top of the GL view
                    vG.addView( overlayView, index + 1 );

                    overlayView.invalidate();

                    restoreList.views.add( new ViewRemover(overlayView) );
                }
            }


        }


        // when not in secure mode, hide only password fields
        if( !secure )
        {
            // detect all text views that contain password data
            List textViews = ViewTreeUtils.findViewsByClass( view, android.widget.TextView.class );
            Iterator itr = textViews.iterator();
            while( itr.hasNext() )
            {
                TextView tv = ( TextView ) itr.next();
                int inputType = tv.getInputType();
                // TYPE_CLASS_TEXT is 1 and TYPE_TEXT_VARIATION_PASSWORD is 128, so the mask is
                // 129. A password field gives 1 | 128 = 129 and matches; a plain text field gives
                // 1 and does not. A numeric password (PIN) field is matched the same way.
                if( ( inputType & ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD ) ) == PASSWORD_INPUT_TYPE
                        || ( inputType & NUMBER_PASSWORD_INPUT_TYPE ) == NUMBER_PASSWORD_INPUT_TYPE )
                {
                    // this textview displays password data

                    // make sure this text view is visible
                    if( tv.getVisibility() == View.VISIBLE )
                    {
                        // hide the text
                        TextView v = tv;
                        TextColorRestorer restore = new TextColorRestorer( v );
                        v.setTextColor( TRANSPARENT );
                        restoreList.views.add( restore );
                    }
                }
            }
        }

        // blackout all EditText views when in secure mode
        if( secure )
        {
            List textViews = ViewTreeUtils.findViewsByClass( view, EditText.class );
            Iterator itr = textViews.iterator();
            while( itr.hasNext() )
            {
                EditText editText = (EditText) itr.next();

                if( editText.getVisibility() == View.VISIBLE )
                {
                    TextColorRestorer restore = new TextColorRestorer( editText );
                    editText.setTextColor( TRANSPARENT );
                    restoreList.views.add( restore );
                }
            }
        }


        // Secure ids are hidden with alpha 0 in both modes, and every view carrying a listed id is
        // hidden. The set must hold only Integers for this cast.
        Iterator itr = secureViewIds.iterator();

        while( itr.hasNext() )
        {
            int id = (Integer) itr.next();
            List foundViews = ViewTreeUtils.findViewsById( view, id );
            Iterator itFoundViews = foundViews.iterator();
            while( itFoundViews.hasNext() )
            {
                View foundView = (View) itFoundViews.next();
                AlphaRestorer restore = new AlphaRestorer( foundView );
                foundView.setAlpha( 0.0f );
                restoreList.views.add( restore );
            }
        }

        return restoreList;
    }

    /**
     * Reads the renderer field by reflection, and any reflection failure yields null. A
     * non-renderer value is only ignored; the view's field is left as it is.
     */
    private static BitmapSurfaceHolder findOverlay( SurfaceView view, ScreenshotSink sink )
    {
        BitmapSurfaceHolder renderer = null;

        try
        {
            Class klass = view.getClass();

            Field rendererField = klass.getDeclaredField(StringConstants.rendererFieldName);
            rendererField.setAccessible( true );

            Object shouldBeOverlay = rendererField.get( view );
            if( !( shouldBeOverlay instanceof BitmapSurfaceHolder) )
            {
                String msg = StringConstants.textNotRenderer;
                Log.d("TESTFAIRYSDK", msg);
                msg = StringConstants.textRendererValue + shouldBeOverlay;
                Log.d("TESTFAIRYSDK",msg);
                renderer = null;
            }
            else
            {
                renderer = (BitmapSurfaceHolder) shouldBeOverlay;
            }

            rendererField.setAccessible( false );
        }
        catch( Exception e )
        {
            renderer = null;
        }

        return renderer;
    }

    private static void runRestores( RestoreList restoreList )
    {
        // hand back all restoredViews to original state
        Iterator itr = restoreList.views.iterator();
        while( itr.hasNext() )
        {
            Restorable restorable = ( Restorable ) itr.next();
            restorable.restore();
        }
    }

    public final void setSecure( boolean s )
    {
        secure = s;
    }

    public final void capture( View view, Set secureViews, List overlays ) {
        try {
            // View.setAlpha needs API 11, so secure views could not be hidden here. No image is
            // produced rather than one that exposes them.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && secureViews.size() > 0 )
            {
                // disable screenshots entirely.
                Log.v("TESTFAIRYSDK", "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots" );
                sink.deliverEmpty( null, null );
                return;
            }

            // createBitmap rejects a zero width or height, so a view not yet laid out yields an
            // empty capture.
            if( view.getWidth() <= 0 || view.getHeight() <= 0 ) {
                sink.deliverEmpty(null, null);
                return;
            }

            // Reused only while the size is unchanged; a rotation from 1080x1920 to 1920x1080
            // allocates anew. ARGB_8888 uses 4 bytes per pixel, so 1080x1920 needs 8,294,400
            // bytes.
            if( bitmap != null )
            {
                // see that bitmap is still the same size; delete otherwise
                if( bitmap.getWidth() != view.getWidth() || bitmap.getHeight() != view.getHeight() )
                {
                    bitmap = null;
                }
            }

            if( bitmap == null )
            {
                // allocation may fail if there's not enough memory for a bitmap of this size.
                try
                {
                    bitmap = Bitmap.createBitmap( view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888 );
                }
                catch (OutOfMemoryError e)
                {
                    Log.e( "TESTFAIRYSDK", StringConstants.textOutOfMemory );
                    bitmap = null;
                    sink.deliverEmpty( null, null );
                    return;
                }
            }

            Canvas canvas;


            // Hiding happens just before the draw and restoring just after, so the live screen is
            // altered only while drawing.
            RestoreList restoreList = new RestoreList();
            try
            {
                collectViews( view, secureViews, sink, restoreList );

                canvas = new Canvas( bitmap );

                // the reused bitmap still holds the previous capture
                bitmap.eraseColor( Color.TRANSPARENT );

                view.draw( canvas );
            }
            finally
            {
                // hand back all restoredViews to original state
                runRestores(restoreList);
            }

            // draw overlays onto this bitmap
            if( overlays != null )
            {
                // Drawn after the main restores; each overlay hides and restores its own sensitive
                // views.
                drawOverlays( canvas, secureViews, overlays );
            }

            // collect matching views and their bounds
            List previewViews = findPreviewViews( view );

            ViewNode viewJson = ViewTreeUtils.viewToJson( view, secureViews );

            // The sink gets the same bitmap object on every capture and must be done with its
            // pixels before the next capture draws into it.
            sink.deliver( bitmap, viewJson, previewViews );
        } catch (Exception e) {
            Log.e("TESTFAIRYSDK","Exception while drawing view tree", e);
            sink.deliverEmpty(null, null);
        }
    }

    /**
     * Returns null, not an empty list, when nothing matches the prefix. Views with zero measured
     * size are dropped, so a non-null result may still be empty.
     */
    private static List findPreviewViews( View view )
    {
        List views = ViewTreeUtils.findViewsByClassPrefix( view, StringConstants.adClassPrefix );
        if( views.size() == 0 )
        {
            return null; // nothing found
        }
        List previewViews = new ArrayList();
        for (Iterator iterator = views.iterator(); iterator.hasNext(); )
        {
            View v = (View) iterator.next();

            int width = v.getMeasuredWidth();
            int height = v.getMeasuredHeight();

            if( width > 0 && height > 0 )
            {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // Screen coordinates: a 320x50 view at (0, 1800) gives Rect(0, 1800, 320, 1850).
                Rect bounds = new Rect(
                        location[0],
                        location[1],
                        location[0] + width,
                        location[1] + height
                );
                previewViews.add(new AdView(StringConstants.adClassPrefix, v, bounds));
            }
        }
        return previewViews;
    }

    private void drawOverlays( Canvas canvas, Set secureViews, List overlays )
    {
        Matrix matrix = new Matrix();

        int[] loc = new int[2];

        Iterator itr = overlays.iterator();
        while( itr.hasNext() )
        {
            View overlay = (View) itr.next();

            // dismiss ignored views
            if( secureViews.contains( overlay.getId() ) )
            {
                continue;
            }

            overlay.getLocationOnScreen( loc );

            // setMatrix replaces the whole canvas transform, so each overlay is placed at its own
            // screen position without adding onto the previous translation.
            matrix.setTranslate( loc[0], loc[1] );

            canvas.setMatrix( matrix );

            RestoreList restoreList = new RestoreList();
            try
            {
                collectViews( overlay, secureViews, null, restoreList );

                overlay.draw( canvas );
            }
            finally
            {
                runRestores( restoreList );
            }

        }
    }
}
