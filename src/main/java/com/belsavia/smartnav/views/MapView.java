/*
 * Draws the map on a SurfaceView, turning surface events, GPS fixes and touch gestures into
 * redraws by three providers: tiles, then route, then icons, on a canvas locked while holding the
 * SurfaceHolder monitor. Surface changes and GPS fixes share one Runnable posted to SmartNav's
 * work handler. After a surface change it redraws fully, using the default zoom and position the
 * first time; otherwise it follows the fix or moves the GPS icon. One-finger gestures pan, fling,
 * drop a marker or zoom. Pinches zoom live, and double or two-finger taps post a stepped ZoomTo.
 * mButtonFragment must be set before any zoom.
 */
package com.belsavia.smartnav.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.fragments.ButtonFragment;
import com.belsavia.smartnav.fragments.RequestDialogFragment;
import com.belsavia.smartnav.providers.IconProvider;
import com.belsavia.smartnav.providers.RouteProvider;
import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.utils.TileSystem;
import com.belsavia.smartnav.widgets.GpsMod;

public class MapView extends SurfaceView implements MainConstants, SurfaceHolder.Callback
{
    /**
     * Set by onScaleBegin and cleared by onDown, so taps, scrolls and long-presses that belong to
     * a pinch are ignored.
     */
    private boolean _mOnScaling;

    public ButtonFragment mButtonFragment = null;

    private final Runnable mRunnableUpdateMapView;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;

    /**
     * When true, GPS fixes recenter the whole map instead of moving the GPS icon; it can only
     * become true after a first fix.
     */
    public boolean mGpsIconLocked = false;
    /**
     * Set on the first updateMapView call; updateLockGps(true) does nothing until then.
     */
    public boolean mGpsCaptured = false;

    public float mGpsAngle = 0;
    public double mGpsLat;
    public double mGpsLon;

    /**
     * Tells the next UpdateMapView run to do a full redraw rather than a GPS update.
     */
    public boolean mSurfaceChanged = false;
    /**
     * reDrawMapView touches the surface only while this is true.
     */
    public boolean mSurfaceExist = false;
    /**
     * False until the first full redraw, which uses the default zoom and position and starts route
     * and icon loading.
     */
    private boolean mInit = false;

    /**
     * False for the duration of UpdateMapView.run, so updateMapView does not queue the runnable
     * again meanwhile.
     */
    private boolean mUpdateMapViewNotRunning = true;
    /**
     * Set when a ZoomTo is created and cleared when it finishes; zoom requests are refused in
     * between.
     */
    private boolean mOnZoomTo = false;

    private final Handler mWorkHandler;
     private final SurfaceHolder mSurfaceHolder;

    public final TileProvider mTileProvider;
    public final IconProvider mIconProvider;
    public final RouteProvider mRouteProvider;

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        Log.d("nav", "MapView onConstructor");

        SmartNav.setMapView(this);
        GpsMod.getInstance().setMapView(this);

        mWorkHandler = SmartNav.getWorkHandler();

        mSurfaceHolder = getHolder();
        // Without this callback, surfaceChanged would never run and the first draw would never be
        // posted.
        mSurfaceHolder.addCallback(this);

        mTileProvider = new TileProvider(this);
        mIconProvider = new IconProvider(this);
        mRouteProvider = new RouteProvider(this);

        mRunnableUpdateMapView = new UpdateMapView();

        mGestureDetector = new GestureDetector(context, new gestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new scaleGestureListener());
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        Log.d("nav", "MapView surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        Log.d("nav", "MapView surfaceChanged");

        // Both flags are set before posting, so the posted run does a full redraw and
        // reDrawMapView may draw again.
        mSurfaceExist = true;

        mSurfaceChanged = true;

        // The view size is published through SmartNav's static fields.
        SmartNav.mMainWidth = this.getWidth();
        SmartNav.mMainHeight = this.getHeight();

        mWorkHandler.post(mRunnableUpdateMapView);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        // Cleared first so reDrawMapView stops drawing; the icon updates stopped here are resumed
        // by the next full redraw after surfaceChanged.
        mSurfaceExist = false;

        mTileProvider.flushCache();
        mIconProvider.stopUpdateBusGpsIcons();

        Log.d("nav", "MapView surfaceDestroyed");
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // One finger goes to tap, scroll, fling and long-press handling, and two or more go only
        // to pinch handling. Returning true keeps the rest of the gesture coming to this view.
        if(1 == e.getPointerCount())
            mGestureDetector.onTouchEvent(e);
        else
            mScaleGestureDetector.onTouchEvent(e);
        return true;
    }

    /**
     * Switches the GPS button image between locked and plain. Locking needs a GPS fix, and
     * unlocking only acts while locked, so repeated calls change nothing.
     */
    public void updateLockGps(boolean locked)
    {
        if(locked)
        {
            if(mGpsCaptured)
            {
                // The image change runs on the UI thread, so callers on other threads can use this
                // method.
                SmartNav.getMainActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mButtonFragment.mButtonGpsMark.setImageResource(R.drawable.mark_lockgps);
                    }
                });
                mGpsIconLocked = true;
            }
        }
        else
        {
            if(mGpsIconLocked)
            {
                SmartNav.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mButtonFragment.mButtonGpsMark.setImageResource(R.drawable.mark_gps);
                    }
                });
                mGpsIconLocked = false;
            }
        }
    }

    public void updateMapView(float angle, double lat, double lon)
    {
        // Stores the newest fix before posting; no second post is made while a run is in progress.
        mGpsCaptured = true;
        mGpsAngle = angle;
        mGpsLat = lat;
        mGpsLon = lon;

        if(mUpdateMapViewNotRunning)
            mWorkHandler.post(mRunnableUpdateMapView);
    }

    /**
     * One runnable is reused for surface changes and GPS fixes; mSurfaceChanged decides which work
     * it does.
     */
    private class UpdateMapView implements Runnable
    {
        public void run()
        {
            mUpdateMapViewNotRunning = false;

            if(mSurfaceChanged)
            {
                // Cleared before drawing, so a GPS fix arriving later takes the lighter path.
                mSurfaceChanged = false;

                synchronized(mSurfaceHolder)
                {
                    Canvas canvas = mSurfaceHolder.lockCanvas();

                    // First draw: default zoom and location, then start fetching the bus route and
                    // bus GPS icons.
                    if(!mInit)
                    {
                        mInit = true;
                        mTileProvider.updateTiles(canvas, ZOOMLEVEL_DEFAULT, DefaultLatitude, DefaultLongitude);

                        mRouteProvider.getBusRoute();
                        mIconProvider.getBusGpsIcons();
                    }
                    else
                    {
                        // Later surface changes redraw the current view and restart the icon
                        // updates stopped by surfaceDestroyed.
                        mTileProvider.updateTiles(canvas);
                        mRouteProvider.updateRoute(canvas);
                        mIconProvider.resumeUpdateBusGpsIcons();
                    }
                    mIconProvider.updateIcons(canvas);

                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            else
            {
                // The shown state before the update is kept, so an icon leaving the screen still
                // triggers the redraw that removes it.
                boolean origShown = mIconProvider.mGpsIcon.mShown;

                // While following the GPS, the whole map is recentered on the fix.
                if(mGpsIconLocked)
                    _centerTo(mGpsLat, mGpsLon);
                else
                {
                    mIconProvider.mGpsIcon.updateParams(mGpsAngle, mGpsLat, mGpsLon, mTileProvider);
                    // redraw only if the GPS icon is or was on screen
                    if(mIconProvider.mGpsIcon.mShown || origShown)
                        synchronized(mSurfaceHolder) {
                            Canvas canvas = mSurfaceHolder.lockCanvas();
                            // No canvas while the surface is gone, as after the app is sent to the background.
                            if(canvas != null) {
                                mTileProvider.drawLoopTiles(canvas);
                                mRouteProvider.drawRoute(canvas);
                                mIconProvider.drawIcons(canvas);
                                mSurfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                }
            }

            // Reset at the end so the next updateMapView posts again.
            mUpdateMapViewNotRunning = true;
        }
    };

    /**
     * Redraws the current state without recalculating tiles; does nothing while no surface exists.
     */
    public void reDrawMapView()
    {
        if(mSurfaceExist)
            synchronized(mSurfaceHolder) {
                Canvas canvas = mSurfaceHolder.lockCanvas();
                mTileProvider.drawLoopTiles(canvas);
                mRouteProvider.drawRoute(canvas);
                mIconProvider.drawIcons(canvas);
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
    }

    /**
     * Places the drop icon and redraws, then opens a request dialog carrying REQUEST_ADDRESS and
     * the dropped coordinates. The view's context must be a FragmentActivity for the cast to
     * succeed.
     */
    public void putDropIcon(double lat, double lon)
    {
        mIconProvider.putDrop(lat, lon);

        reDrawMapView();

        RequestDialogFragment requestDialog = new RequestDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(RequestId, REQUEST_ADDRESS);
        bundle.putDouble(StrDLat, lat);
        bundle.putDouble(StrDLon, lon);

        requestDialog.setArguments(bundle);
        requestDialog.show(((FragmentActivity) this.getContext()).getSupportFragmentManager(), "RequestDialogFragment");
    }

    /**
     * Returns false when a ZoomTo is still running or the clamped target equals the current zoom;
     * otherwise it zooms about (x, y) and updates the button states. With transfer, a stepped
     * ZoomTo is posted to the work handler; without it, one _zoom is drawn at once.
     */
    public boolean zoom(int dzoom, int x, int y, boolean transfer, boolean intZoom)
    {
        if(mOnZoomTo)
            return false;

        int endZoom;
        // Snaps to a multiple of ZOOMLEVEL_INCREMENT by integer division; the +2 makes targets
        // within 2 below the next multiple round up to it.
        if(intZoom)
            endZoom = ((mTileProvider.mZoom + dzoom + 2) / ZOOMLEVEL_INCREMENT) * ZOOMLEVEL_INCREMENT;
        else
            endZoom = mTileProvider.mZoom + dzoom;

        if(endZoom > ZOOMLEVEL_MAXIMUM) endZoom = ZOOMLEVEL_MAXIMUM;
        else if(endZoom < ZOOMLEVEL_MINIMUM) endZoom = ZOOMLEVEL_MINIMUM;

        // Already at the clamped limit: nothing is drawn and the buttons are left alone.
        if(endZoom == mTileProvider.mZoom)
            return false;

        if(endZoom - mTileProvider.mZoom > 0)
        {
            // Leaving the minimum level re-enables zoom-out and reaching the maximum greys out
            // zoom-in; the zoom-out branch below mirrors this.
            if(ZOOMLEVEL_MINIMUM == mTileProvider.mZoom)
            {
                mButtonFragment.mButtonZoomOut.setEnabled(true);
                mButtonFragment.mButtonZoomOut.setImageResource(R.drawable.btn_zoomout);
            }

            if(transfer)
                mWorkHandler.post(new ZoomTo(x, y, endZoom, true));
            else
                _zoom(endZoom, x, y, true);

            if(ZOOMLEVEL_MAXIMUM == endZoom)
            {
                mButtonFragment.mButtonZoomIn.setEnabled(false);
                mButtonFragment.mButtonZoomIn.setImageResource(R.drawable.btn_zoomin_gray);
            }
        }
        else
        {
            if(ZOOMLEVEL_MAXIMUM == mTileProvider.mZoom)
            {
                mButtonFragment.mButtonZoomIn.setEnabled(true);
                mButtonFragment.mButtonZoomIn.setImageResource(R.drawable.btn_zoomin);
            }

            if(transfer)
                mWorkHandler.post(new ZoomTo(x, y, endZoom, false));
            else
                _zoom(endZoom, x, y, true);

            if(ZOOMLEVEL_MINIMUM == endZoom)
            {
                mButtonFragment.mButtonZoomOut.setEnabled(false);
                mButtonFragment.mButtonZoomOut.setImageResource(R.drawable.btn_zoomout_gray);
            }
        }

        return true;
    }

    /**
     * Zooms in steps on the work handler. Its constructor sets mOnZoomTo, so zoom rejects new
     * requests from the moment it is posted until run ends.
     */
    private class ZoomTo implements Runnable
    {
        private int mZoomToX;
        private int mZoomToY;
        private int mZoomToEndZoom;
        private boolean mZoomToZoomIn;

        ZoomTo(int x, int y, int endZoom, boolean zoomIn)
        {
            mOnZoomTo = true;

            mZoomToX = x;
            mZoomToY = y;
            mZoomToEndZoom = endZoom;
            mZoomToZoomIn = zoomIn;
        }

        public void run()
        {
            // Intermediate levels are drawn with changeTile false and only the last with true;
            // e.g. from 10 to 13 it draws 11 and 12, then 13. The start level is read when run
            // executes.
            if(mZoomToZoomIn)
                for(int zoom = mTileProvider.mZoom + 1;zoom < mZoomToEndZoom;zoom++)
                    _zoom(zoom, mZoomToX, mZoomToY, false);
            else
                for(int zoom = mTileProvider.mZoom - 1;zoom > mZoomToEndZoom;zoom--)
                    _zoom(zoom, mZoomToX, mZoomToY, false);
            _zoom(mZoomToEndZoom, mZoomToX, mZoomToY, true);

            mOnZoomTo = false;
        }
    }

    /**
     * Each draw helper locks the canvas while holding the SurfaceHolder monitor, so draws from
     * different callers do not interleave, and draws tiles, then route, then icons.
     */
    private void _zoom(int zoom, int x, int y, boolean changeTile)
    {
        synchronized(mSurfaceHolder) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            mTileProvider.zoomTiles(canvas, zoom, x, y, changeTile);
            mRouteProvider.updateRoute(canvas);
            mIconProvider.updateIcons(canvas);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Icons are shifted by the same pixel delta as the tiles, while the route is recomputed.
     */
    private void _shift(int dx, int dy)
    {
        synchronized(mSurfaceHolder) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            mTileProvider.shiftTiles(canvas, dx, dy);
            mRouteProvider.updateRoute(canvas);
            mIconProvider.shiftIcons(canvas, dx, dy);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Recenters on the given position at the current zoom and recalculates route and icon
     * positions.
     */
    private void _centerTo(double centerLat, double centerLon)
    {
        synchronized(mSurfaceHolder) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            mTileProvider.updateTiles(canvas, centerLat, centerLon);
            mRouteProvider.updateRoute(canvas);
            mIconProvider.updateIcons(canvas);
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Moves to the target in 10 _centerTo calls whose steps halve each time, so the motion eases
     * out and ends on the target.
     */
    public void panTo(double centerLat, double centerLon)
    {
        // each step moves half as far as the previous one
        int STEP = 10;
        // Sum of 1 + 0.5 + … + 0.5^9 = 1.998046875. Dividing the distance by it makes the halving
        // steps add up to the whole distance; e.g. 1.998046875 degrees gives steps of 1, 0.5, 0.25
        // and so on.
        double totalFraction = (1.0 - Math.pow(0.5, STEP)) / 0.5;

        double startLat = mTileProvider.getScreenCenterLat();
        double startLon = mTileProvider.getScreenCenterLon();
        double deltaLat = (centerLat - startLat) /totalFraction;
        double deltaLon = (centerLon - startLon) /totalFraction;

        double fraction = 0.5;

        for(int i = 0; i < STEP; i++)
        {
            startLat += deltaLat;
            startLon += deltaLon;

            _centerTo(startLat, startLon);

            deltaLat *= fraction;
            deltaLon *= fraction;
        }
    }

    private class gestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Every new gesture starts as not scaling; onScaleBegin sets the flag again for
            // pinches.
            _mOnScaling = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if(!_mOnScaling)
            {
                mIconProvider.singleTap((int) e.getX(), (int) e.getY());
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            int x, y;

            // While following the GPS, the zoom is about the view centre so the fix stays centred.
            if(mGpsIconLocked)
            {
                x = MapView.this.getWidth() / 2;
                y = MapView.this.getHeight() / 2;
            }
            else
            {
                x = (int) e.getX();
                y = (int) e.getY();
            }

            return zoom(ZOOMLEVEL_INCREMENT, x, y, true, true);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Velocity is negated to match the sign of onScroll distances. It then decays by
            // FlingInertia each step, with the compound assignment truncating to int, until both
            // deltas are zero.
            int dx = (int) (- velocityX / FlingIncrement);
            int dy = (int) (- velocityY / FlingIncrement);

            while((dx != 0) || (dy != 0))
            {
                _shift(dx, dy);
                dx *= FlingInertia;
                dy *= FlingInertia;
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if(!_mOnScaling)
            {
                // Dragging the map stops following the GPS.
                updateLockGps(false);
                _shift((int) distanceX, (int) distanceY);
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if(_mOnScaling)
                return ;
            // mScreenLat and mScreenLon are the coordinates of pixel (0, 0), so the press position
            // converts to latitude and longitude at the tile zoom.
            putDropIcon(TileSystem.screenY2Lat(mTileProvider.mTileZoom, e.getY(), mTileProvider.mScreenLat, mTileProvider.mTileSize),
                    TileSystem.screenX2Lon(mTileProvider.mTileZoom, e.getX(), mTileProvider.mScreenLon, mTileProvider.mTileSize));
        }
    }

    /**
     * Turns the pinch scale factor into whole zoom steps relative to a baseline level of 5.
     */
    private class scaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        private int mScaleListenerZoom;
        private boolean mScaleListenerOnTwoFingerTap;
        private int mScaleListenerX;
        private int mScaleListenerY;

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Maps the factor to a level around 5: 1.0 gives 5.5, 1.3 gives 7.0 and 0.8 gives 4.5.
            // Values strictly between 5 and 6 (factors 0.9 to 1.1) are a dead zone.
            float scale = detector.getScaleFactor() * 5.0f + 0.5f;
            if ((scale > 5.0) && (scale < 6.0))
                return false;
            int intScale = (int)(scale);
            // Only the change since the last applied level is zoomed; e.g. going from factor 1.3
            // (level 7) to 1.5 (8.0) zooms by 1.
            int dzoom = intScale - mScaleListenerZoom;
            zoom(dzoom, mScaleListenerX, mScaleListenerY, false, false);
            mScaleListenerZoom += dzoom;
            mScaleListenerOnTwoFingerTap = false;

            // Returning false makes ScaleGestureDetector keep measuring from the span at
            // onScaleBegin, so the factor is cumulative over the whole pinch.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Baseline 5 is the level a factor of 1.0 maps to, and the focus point becomes the
            // zoom anchor for the whole pinch.
            mScaleListenerZoom = 5;
            mScaleListenerX = (int) detector.getFocusX();
            mScaleListenerY = (int) detector.getFocusY();
            updateLockGps(false);

            _mOnScaling = true;
            // Stays true only if no onScale call gets past the dead zone.
            mScaleListenerOnTwoFingerTap = true;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // a two-finger tap without scaling zooms out one step
            if(mScaleListenerOnTwoFingerTap)
            {
                // Snapped and posted as a ZoomTo, like a double tap.
                zoom(-ZOOMLEVEL_INCREMENT, mScaleListenerX, mScaleListenerY, true, true);
            }
        }
    }
}
