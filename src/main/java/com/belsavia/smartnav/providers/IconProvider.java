/*
 * Owns every marker on the map (bus stops, live buses, the dropped pin and the user's location)
 * and handles drawing and taps for MapView. updateIcons converts each marker's position to screen
 * coordinates and then draws. shiftIcons only moves markers by a pixel delta while the map is
 * panned. Markers are drawn in the order stops, buses, drop pin, user, so later ones cover earlier
 * ones. Live bus positions come from polling on the shared work handler. The first getBusGpsIcons
 * call loads the bus list in an AsyncTask, and when that finishes it starts the route poll, which
 * posts itself again after each run. The bus list is updated by BusUtil on the work thread and
 * read by the draw pass.
 */
package com.belsavia.smartnav.providers;

import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.fragments.PoiDialogFragment;
import com.belsavia.smartnav.icons.BusGpsIcon;
import com.belsavia.smartnav.icons.BusStopIcon;
import com.belsavia.smartnav.icons.DropIcon;
import com.belsavia.smartnav.icons.GpsIcon;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.TileSystem;
import com.belsavia.smartnav.views.MapView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class IconProvider implements MainConstants {

    /**
     * Scratch results of iconShown: the screen position of the last point it tested.
     */
    private int mTempX, mTempY;
    public final ArrayList<BusStopIcon> mBusStopIcons = new ArrayList<>();
    /**
     * Filled and updated by BusUtil's parse calls inside the polling runnables.
     */
    private final ArrayList<BusGpsIcon> mBusGpsIcons = new ArrayList<>();

    private final MapView mMapView;
    private final Handler mWorkHandler;
    private final TileProvider mTileProvider;
    /**
     * Shared with the BusUtil singleton. While it is empty, getBusGpsIcons loads the bus list
     * instead of polling.
     */
    private final HashMap<String, BusGpsIcon> mSystemBusIcons;
    public GpsIcon mGpsIcon;
    public DropIcon mDropIcon;

    public IconProvider(MapView mapView) {
        Log.d("nav", "IconProvider onConstructor");

        mMapView = mapView;
        mWorkHandler = SmartNav.getWorkHandler();
        mTileProvider = mMapView.mTileProvider;

        mSystemBusIcons = BusUtil.getInstance().mSystemBusIcons;

        mGpsIcon = new GpsIcon(mMapView.getContext());
        mDropIcon = new DropIcon(mMapView.getContext());
        // Sets up the shared stop-label paint once, before any stop is drawn.
        BusStopIcon.setPaintParams();
    }

    /**
     * Positions are converted before drawing. The drop pin is updated only while it is active and
     * the user marker only after a GPS fix; otherwise they keep their last coordinates.
     */
    public void updateIcons(Canvas canvas) {
        updatePoiIcons();
        if (mDropIcon.mShow)
            mDropIcon.updateXY(mTileProvider);
        if (mMapView.mGpsCaptured) {
            mGpsIcon.updateParams(mMapView.mGpsAngle, mMapView.mGpsLat, mMapView.mGpsLon, mTileProvider);
        }
        drawIcons(canvas);
    }

    public void putDrop(double lat, double lon) {
        // mShow must be set before updateXY, because DropIcon.shown reads it; if the order were
        // reversed, the pin would stay hidden until the next update.
        mDropIcon.mShow = true;
        mDropIcon.setLatLon(lat, lon);
        mDropIcon.updateXY(mTileProvider);
    }

    /**
     * Buses are tested before stops, and only the first icon that was hit opens a dialog. The map
     * view's context must be a FragmentActivity for the cast in the dialog call.
     */
    public void singleTap(int tapX, int tapY) {
        for(BusGpsIcon busGpsIcon : mBusGpsIcons) {
            if(busGpsIcon.mShown && busGpsIcon.onClick(tapX, tapY)) {
                PoiDialogFragment dialog = new PoiDialogFragment();
                Bundle arguments = new Bundle();
                // The dialog gets the category and the bus's device id; the stop branch below
                // sends the stop order instead.
                arguments.putInt(PoiCategory,POI_BUS_GPS);
                arguments.putString(DeviceId,busGpsIcon.mDeviceId);
                dialog.setArguments(arguments);
                dialog.show(((FragmentActivity) mMapView.getContext()).getSupportFragmentManager(), "PoiDialogFragment");
                return;
            }
        }

        for(BusStopIcon busStopIcon : mBusStopIcons) {
            if(busStopIcon.mShown && busStopIcon.onClick(tapX, tapY)) {
                PoiDialogFragment dialog = new PoiDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putInt(PoiCategory,POI_BUS_STOP);
                arguments.putString(StopOrder,busStopIcon.mOrder);
                dialog.setArguments(arguments);
                dialog.show(((FragmentActivity)mMapView.getContext()).getSupportFragmentManager(), "PoiDialogFragment");
                break;
            }
        }
    }

    public void drawIcons(Canvas canvas) {
        drawPoiIcons(canvas);
        mDropIcon.draw(canvas);
        mGpsIcon.draw(canvas);
    }

    /**
     * Stops and buses always move with the map, while the drop pin and user marker move only when
     * they are active.
     */
    public void shiftIcons(Canvas canvas, int dx, int dy) {
        shiftPoiIcons(canvas, dx, dy);
        if(mDropIcon.mShow)
            mDropIcon.shift(canvas, dx, dy);
        if(mMapView.mGpsCaptured)
            mGpsIcon.shift(canvas, dx, dy);
    }

    /**
     * Applies the same test as Icon.shown to any latitude and longitude, and leaves the projected
     * point in mTempX and mTempY.
     */
    private boolean iconShown(double lat, double lon, int halfWidth, int halfHeight) {
        mTempX = TileSystem.lon2ScreenX(mTileProvider.mTileZoom, lon, mTileProvider.mScreenLon, mTileProvider.mTileSize);
        mTempY = TileSystem.lat2ScreenY(mTileProvider.mTileZoom, lat, mTileProvider.mScreenLat, mTileProvider.mTileSize);

        return mTempX > -halfWidth && mTempX < SmartNav.mMainWidth + halfWidth && mTempY > -halfHeight && mTempY < SmartNav.mMainHeight + halfHeight;
    }

    private void updatePoiIcons() {
        for (int i = 0; i < mBusStopIcons.size(); i++)
            mBusStopIcons.get(i).updateXY(mTileProvider);
        for(int i = 0; i < mBusGpsIcons.size(); i++)
            mBusGpsIcons.get(i).updateXY(mTileProvider);
    }

    private void shiftPoiIcons(Canvas canvas, int dx, int dy) {
        for (int i = 0; i < mBusStopIcons.size(); i++)
            mBusStopIcons.get(i).shift(canvas, dx, dy);

        for (int i = 0; i < mBusGpsIcons.size(); i++)
            mBusGpsIcons.get(i).shift(canvas, dx, dy);
    }

    private void drawPoiIcons(Canvas canvas) {
        for (int i = 0; i < mBusStopIcons.size(); i++)
            mBusStopIcons.get(i).draw(canvas);

        for (int i = 0; i < mBusGpsIcons.size(); i++)
            mBusGpsIcons.get(i).draw(canvas);
    }

    /**
     * The first call loads the bus list in the background, and that load starts route polling.
     * Later calls post a poll unless one is running, in place of one waiting for its delay.
     */
    public void getBusGpsIcons() {
        if(mSystemBusIcons.isEmpty()) {
            new LoadBusIcons().execute(BusSystemId);
        } else if(!mOnUpdateRouteBusGpsIcons) {
            mWorkHandler.removeCallbacks(mUpdateRouteBusGpsIcons);
            mWorkHandler.post(mUpdateRouteBusGpsIcons);
        }
    }

    public void stopUpdateBusGpsIcons() {
        Log.i("nav", "remove Callbacks: mUpdateBusGpsIcons");
        // This drops only a queued poll. A run already in progress still posts itself again when
        // it finishes.
        mWorkHandler.removeCallbacks(mUpdateRouteBusGpsIcons);
    }

    public void resumeUpdateBusGpsIcons() {
        // Polls at once, in place of any poll still waiting for its delay.
        mWorkHandler.removeCallbacks(mUpdateRouteBusGpsIcons);
        mWorkHandler.post(mUpdateRouteBusGpsIcons);
    }

    // Loads the bus list from the local cache, or downloads and caches it first
    private class LoadBusIcons extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // If the file exists, nothing is downloaded. Otherwise the download is saved first and
            // then read back from the file, so both paths parse the same cached file. On any
            // exception the stack trace is printed, the stream is closed and the bus list may stay
            // empty.
            String localPath = IoUtil.getCacheDir() + "/buses/bus_info.xml";
            InputStream inputStream = IoUtil.getFromFile(localPath);
            try {
                if (inputStream != null) {
                    BusUtil.getInstance().parseSystemBusIcons(inputStream);
                    inputStream.close();
                } else {
                    // params[0] is the system id passed by getBusGpsIcons and is appended to the
                    // endpoint.
                    String remotePath = GetDeviceBusesBySystem + params[0];
                    inputStream = IoUtil.getFromWeb(remotePath);
                    if (inputStream != null) {
                        IoUtil.saveToFile(inputStream, localPath);
                        inputStream.close();
                        inputStream = IoUtil.getFromFile(localPath);
                        BusUtil.getInstance().parseSystemBusIcons(inputStream);
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                IoUtil.closeQuietly(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after the load. If the load failed, the list is still empty,
            // no poll starts, and the next getBusGpsIcons call tries the load again.
            if (!mSystemBusIcons.isEmpty()) {
                mWorkHandler.removeCallbacks(mUpdateRouteBusGpsIcons);
                mWorkHandler.post(mUpdateRouteBusGpsIcons);
            }
        }
    }

    private String mSystemBusDeviceIds = null;
    private boolean mOnUpdateSystemBusGpsIcons = false;
    // Polls the latest readings of the system buses every 10 seconds
    private Runnable mUpdateSystemBusGpsIcons = new Runnable() {
        @Override
        public void run() {
            // The flag stays true from the start of the fetch until after the next run is posted.
            mOnUpdateSystemBusGpsIcons = true;
            Log.i("nav","Getting bus gps readings... [system]");
            // The device ids are appended as they are; the field starts out null.
            String remotePath = GetLastGpsReadingsByDevices + mSystemBusDeviceIds;
            InputStream inputStream = IoUtil.getFromWeb(remotePath);
            if(inputStream != null) {
                try {
                    BusUtil.getInstance().parseUpdateSystemBusGpsIcon(inputStream, mBusGpsIcons, mTileProvider);
                    inputStream.close();
                } catch(Exception e){
                    e.printStackTrace();
                    IoUtil.closeQuietly(inputStream);
                }
            }

            // The map is redrawn after every run, even if the fetch failed. The route poll below
            // redraws only when it has buses.
            mMapView.reDrawMapView();
            mWorkHandler.postDelayed(this, BUS_UPDATE_INTERVAL);
            mOnUpdateSystemBusGpsIcons = false;
        }
    };

    private boolean mOnUpdateRouteBusGpsIcons = false;
    // Polls the latest tracking events of the selected route every 10 seconds
    private Runnable mUpdateRouteBusGpsIcons = new Runnable() {
        @Override
        public void run() {
            String routeId = BusUtil.getInstance().mSelectedRouteId;
            // If no route is selected, the run neither fetches nor posts again, so polling stops
            // until getBusGpsIcons or resumeUpdateBusGpsIcons posts it.
            if(routeId != null) {
                mOnUpdateRouteBusGpsIcons = true;
                Log.i("nav", "Getting bus gps readings... [route " + routeId + "]");
                String remotePath = GetLastTrackingEventsByRoute + routeId;
                InputStream inputStream = IoUtil.getFromWeb(remotePath);
                if (inputStream != null) {
                    try {
                        BusUtil.getInstance().parseUpdateRouteBusGpsIcon(inputStream, mBusGpsIcons, mTileProvider);
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        IoUtil.closeQuietly(inputStream);
                    }
                }

                if (!mBusGpsIcons.isEmpty())
                    mMapView.reDrawMapView();
                // The next run is posted before the flag is cleared, so getBusGpsIcons cannot add
                // a second chain in between.
                mWorkHandler.postDelayed(this, BUS_UPDATE_INTERVAL);
                mOnUpdateRouteBusGpsIcons = false;
            }
        }
    };
}
