/*
 * Loads routes and draws them on the map: one is a point-to-point route fetched from a web
 * service, the other is a bus route with its stops. getRoute starts a background task, and the
 * parsed Route, if valid, either replaces slot 0 of mRoutes with a redraw or goes to the dialog
 * callback. getBusRoute either moves the highlighted stop on the work handler when the same bus
 * route is already loaded, or hands this provider to BusUtil.GetRoute, whose callback interface
 * includes plotRoute. mRoutes, mBusStopIcons and mSelectedStopOrder are shared by these paths and
 * by the draw methods.
 */
package com.belsavia.smartnav.providers;

import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.fragments.RequestDialogFragment;
import com.belsavia.smartnav.icons.BusStopIcon;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.Route;
import com.belsavia.smartnav.views.MapView;

import java.io.InputStream;
import java.util.ArrayList;

public class RouteProvider implements MainConstants, BusUtil.GetRouteCBFunction {

	private final MapView mMapView;
	private final TileProvider mTileProvider;
	private final ArrayList<BusStopIcon> mBusStopIcons;

	/**
	 * Holds at least one entry from construction on, and index 0 is the slot that both the web
	 * route and the bus route write into.
	 */
	public final ArrayList<Route> mRoutes = new ArrayList<Route>();
	
	private String mSelectedRouteId = "";
	private int mSelectedStopOrder = 0;

	public RouteProvider(final MapView map) {
		Log.d("nav", "RouteProvider onConstructor");
		mMapView = map;
		mTileProvider = mMapView.mTileProvider;
		mBusStopIcons = mMapView.mIconProvider.mBusStopIcons;
		// Seeds slot 0 so that the later set(0, ...) and get(0) calls have an element to replace
		// or read.
		mRoutes.add(new Route(ROUTE_WIDTH, ROUTE_COLOR));
	}

	public void getRoute(final double oLat, final double oLon, final double dLat,
						 final double dLon, final RequestDialogFragment callBack) {
		// Index 0 means a result that is not handed to a dialog replaces the single seeded route.
		final LoadRoute task = new LoadRoute(0, callBack);
		task.execute(oLat, oLon, dLat, dLon);
	}

	private class LoadRoute extends AsyncTask<Double, Void, Void> {
		private final int mTaskRouteIndex;
		private final Route mTaskRoute;
		private final RequestDialogFragment mTaskCallBack;

		public LoadRoute(final int routeIndex, final RequestDialogFragment callback) {
			mTaskRouteIndex = routeIndex;
			mTaskRoute = new Route(ROUTE_WIDTH, ROUTE_COLOR);
			mTaskCallBack = callback;
		}

		@Override
		protected Void doInBackground(final Double... params) {
			// The parameters are expected in the order origin latitude, origin longitude,
			// destination latitude, destination longitude, each appended with Double's string
			// form.
			final String url = "http://203.0.113.10:8080"
					+ "/NavService/services/RouteService.asmx/FindRoute"
					+ "?userName=demo_user&password=YOUR_PASSWORD&routeStyle=Fast&oLat=" + params[0] + "&oLon=" + params[1]
					+ "&dLat=" + params[2] + "&dLon=" + params[3];
			final InputStream inputStream = IoUtil.getFromWeb(url);
			// A null stream skips parsing, and onPostExecute then acts only if the route reports
			// itself valid.
			if (inputStream != null) {
				try {
					mTaskRoute.parseRoute(inputStream);
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					// The close call in the try block was not reached on this path, so the stream
					// is released here.
					IoUtil.closeQuietly(inputStream);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the UI thread, and the route is projected to the current zoom, screen centre
			// and tile size before it is stored or passed on, so its first draw lands in place.
			if (mTaskRoute.mValid) {
				mTaskRoute.updateParams(mTileProvider.mTileZoom, mTileProvider.mScreenLat,
						mTileProvider.mScreenLon, mTileProvider.mTileSize);
				if (mTaskCallBack == null) {
					mRoutes.set(mTaskRouteIndex, mTaskRoute);
					mMapView.reDrawMapView();
				} else {
					mTaskCallBack.postRequestRoute(mTaskRouteIndex, mTaskRoute);
				}
			}
		}
	}
	
	public void getBusRoute() {
		// Same route already loaded: only move the highlighted stop
		if (mSelectedRouteId.equals(BusUtil.getInstance().mSelectedRouteId) && !mBusStopIcons.isEmpty()) {
			SmartNav.getWorkHandler().post(new Runnable() {
				@Override
				public void run() {
					// The previously highlighted icon is fetched before the index changes, so its
					// pin can be reset to the plain one.
					final BusStopIcon busStopIcon = mBusStopIcons.get(mSelectedStopOrder);
					final String selectedStopOrderS = SmartNav.getUserCustomFragment().getSelectedStopOrder();

					int currentSelectedStopOrder = 0;
					// The UI stop order is 1-based: "3" becomes index 2.
					if (selectedStopOrderS != null) currentSelectedStopOrder = Integer.valueOf(selectedStopOrderS) - 1;
					// Clamped as in plotRoute, and kept within the loaded stops.
					if (currentSelectedStopOrder < 0 || currentSelectedStopOrder >= mBusStopIcons.size()) currentSelectedStopOrder = 0;

					if (currentSelectedStopOrder != mSelectedStopOrder) {
						busStopIcon.setIcon(BusStopIcon.mBusPin);
						mSelectedStopOrder = currentSelectedStopOrder;
						final BusStopIcon selectedBusStopIcon = mBusStopIcons.get(mSelectedStopOrder);
						selectedBusStopIcon.setIcon(BusStopIcon.mBusPinR);
						mMapView.updateLockGps(false);
						mMapView.panTo(selectedBusStopIcon.mLatitude, selectedBusStopIcon.mLongitude);
					}
				}
			});
		} else {
			BusUtil.getInstance().GetRoute(this);
		}
	}

	/**
	 * Recomputes each route's screen projection and then draws it, whereas drawRoute reuses the
	 * last projection and shiftRoute offsets it by x and y pixels.
	 */
	public void updateRoute(final Canvas canvas) {
		for (Route route : mRoutes) {
			route.updateParams(mTileProvider.mTileZoom, mTileProvider.mScreenLat,
					mTileProvider.mScreenLon, mTileProvider.mTileSize);
			route.draw(canvas);
		}
	}
	
	public void drawRoute(final Canvas canvas) {
		for (Route route : mRoutes) {
			route.draw(canvas);
		}
	}
	
	public void shiftRoute(final Canvas canvas, final int x, final int y) {
		for (Route route : mRoutes) {
			route.shift(canvas, x, y);
		}
	}

	@Override
	public void plotRoute(final InputStream inputStream) throws Exception {
		// The id is recorded before parsing, so the next getBusRoute call treats this route as
		// loaded even when parsing fails.
		mSelectedRouteId = BusUtil.getInstance().mSelectedRouteId;
		final Route route = mRoutes.get(0);
		BusUtil.getInstance().parseRouteStops(inputStream, route, mBusStopIcons);
		if (route.mValid) {
			route.updateParams(mTileProvider.mTileZoom, mTileProvider.mScreenLat,
					mTileProvider.mScreenLon, mTileProvider.mTileSize);
			for(BusStopIcon busStopIcon : mBusStopIcons) {
				busStopIcon.updateXY(mTileProvider);
			}

			final String selectedStopOrderS = SmartNav.getUserCustomFragment().getSelectedStopOrder();

			if (selectedStopOrderS != null) {
				mSelectedStopOrder = Integer.valueOf(selectedStopOrderS) - 1;
				// Clamps low values: "0" gives -1, which becomes 0.
				if (mSelectedStopOrder < 0) mSelectedStopOrder = 0;
			} else {
				mSelectedStopOrder = 0;
			}
			final BusStopIcon busStopIcon = mBusStopIcons.get(mSelectedStopOrder);
			busStopIcon.setIcon(BusStopIcon.mBusPinR);
			mMapView.updateLockGps(false);
			mMapView.panTo(busStopIcon.mLatitude, busStopIcon.mLongitude);
		}

		// The route label is set through runOnUiThread, so the view change runs on the main thread
		// whichever thread calls plotRoute.
		SmartNav.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String selectedRouteName = 
						(BusUtil.getInstance().mRouteNames.get(mSelectedRouteId));
				final String selectRoute = 
						SmartNav.getContext().getResources().getString(R.string.ui_select_whice_schedule);
						SmartNav.getMapViewTextFragment().setTextSelectedRoute(selectRoute +
																			   ": " +
																			   selectedRouteName);
					}
		});
	}

	@Override
	public void setSchedule(InputStream inputStream) {
	}

}
