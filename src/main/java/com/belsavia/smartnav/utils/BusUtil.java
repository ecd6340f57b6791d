/*
 * Parses bus-system XML feeds into shared state and hands route data to queued callbacks. One
 * shared instance holds the route-name map, the vehicle icons keyed by device id, the selected
 * route and the callback queue. parseSystemBusIcons must fill the vehicle map before
 * parseUpdateRouteBusGpsIcon, which only uses icons found there. GetRoute needs setSelectedRouteId
 * first; it and getRouteNames run background tasks that read a cached XML file, or download, save
 * and reread it.
 */
package com.belsavia.smartnav.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.icons.BusGpsIcon;
import com.belsavia.smartnav.icons.BusStopIcon;
import com.belsavia.smartnav.providers.TileProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BusUtil implements MainConstants {
	public interface GetRouteCBFunction {
		public void setSchedule(InputStream instream) throws Exception;
		public void plotRoute(InputStream instream) throws Exception;
	}

	private static final BusUtil INSTANCE = new BusUtil();
	private final String mCachePath = IoUtil.getCacheDir();
	/**
	 * Callbacks waiting for the selected route; the list object is also the lock for itself and
	 * for mOnLoadGetRoute.
	 */
	private ArrayList<GetRouteCBFunction> mGetRouteCBFunction = new ArrayList<GetRouteCBFunction>();

	public HashMap<String, String> mRouteNames = new HashMap<String, String>();
	public HashMap<String, BusGpsIcon> mSystemBusIcons = new HashMap<String, BusGpsIcon>();
	public String mSelectedRouteId = null;
	public Calendar mUserCustomCalendar = null;
	/**
	 * True from the moment a GetRoute task is built until it finishes; cleared under the callback
	 * list's lock.
	 */
	private boolean mOnLoadGetRoute = false;
	
	private BusUtil() {
		Log.d("nav", "BusUtil onContructor");
	}
	
	public static BusUtil getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Resets the route and the stop list, then refills both from one stream. Fields carry over
	 * between stops, so a stop lacking a Name or Address reuses the previous stop's value.
	 */
	public void parseRouteStops(InputStream instream, Route route, ArrayList<BusStopIcon> busStopIcons) throws Exception {
		route.mValid = false;
		route.mGeoPoints.clear();
		busStopIcons.clear();

		String Order = null;
		String Name = null;
		String Address = null;
		double Lat = Double.NEGATIVE_INFINITY;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		 
		for (int etype = parser.getEventType(); etype != XmlPullParser.END_DOCUMENT; etype = parser.next()) {
			switch (etype) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if ("ShapePoints".equals(tagName)) {	// space-separated "lon,lat" pairs
					route.mValid = true;
					String[] latLons = parser.nextText().split(" ");
					for (int i=0; i<latLons.length; i++) {
						String[] LatLons = latLons[i].split(",");
						// Swaps the pair so x holds latitude: "-83.1,42.3" becomes PointD(42.3,
						// -83.1).
						route.mGeoPoints.add(new PointD(Double.parseDouble(LatLons[1]), Double.parseDouble(LatLons[0])));
					}
				} else if ("Stop".equals(tagName)) {
					Order = parser.getAttributeValue(0);
				} else if ("Name".equals(tagName)) {
					Name = parser.nextText();
				} else if ("Address".equals(tagName)) {
					Address = parser.nextText();
				} else if ("Latitude".equals(tagName)) {
					Lat = Double.parseDouble(parser.nextText());
				} else if ("Longitude".equals(tagName)) {
					double Lng = Double.parseDouble(parser.nextText());
					// The stop is emitted when Longitude is read, so Latitude must come first
					// within a stop, or the previous latitude is used (negative infinity for the
					// first stop).
					busStopIcons.add(new BusStopIcon(Lat, Lng, Order, Name, Address));
				}
				break;
			}
		}

		if (route.mValid)
			Log.d("nav", "Route segment size: " + route.mGeoPoints.size());
	}

	/**
	 * Each vehicle is stored when its PhotoUrl is read, so its other fields must come earlier; a
	 * repeated DeviceId replaces the earlier entry.
	 */
	public void parseSystemBusIcons(InputStream instream) throws Exception {
		mSystemBusIcons.clear();

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");

		String VehicleId = null;
		String DeviceId = null;
		String Nickname = null;
		String Company = null;
		String Capacity = null;
		String IconFileName = null;
		String photoFileName = null;

		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if ("VehicleId".equals(tagName)) {
					VehicleId = parser.nextText();
				} else if ("DeviceId".equals(tagName)) {
					DeviceId = parser.nextText();
				} else if ("Nickname".equals(tagName)) {
					Nickname = parser.nextText();
				} else if ("Company".equals(tagName)) {
					Company = parser.nextText();
				} else if ("Capacity".equals(tagName)) {
					Capacity = parser.nextText();
				} else if ("IconUrl".equals(tagName)) {
					String temp = parser.nextText();
					String fileName[] = temp.split("/");
					// Keeps the last path segment up to its first dot: "img/bus_red.png" gives
					// "bus_red".
					fileName = fileName[fileName.length-1].split("\\.");
					IconFileName = fileName[0];
				} else if ("PhotoUrl".equals(tagName)) {
					String temp = parser.nextText();
					String fileName[] = temp.split("/");
					// Unlike the icon name, the photo name keeps its extension: "p/7.jpg" gives
					// "7.jpg".
					photoFileName = fileName[fileName.length-1];
					mSystemBusIcons.put(DeviceId, new BusGpsIcon(IconFileName, VehicleId, DeviceId, Nickname, Company, Capacity, photoFileName));
				}
				break;
			}
		}
	}

	/**
	 * Matches by position: the nth record, closed by its Course element, updates the nth icon.
	 * Extra records are ignored, and icons past the last record keep their old position. A
	 * non-integer Course makes parseInt throw out of this method.
	 */
	public void parseUpdateSystemBusGpsIcon(InputStream instream, ArrayList<BusGpsIcon> busGpsIcons, TileProvider tileProvider) throws Exception {
		int idx = 0;
		double dLatitude = 0;
		double dLongitude = 0;
		int Course = 0;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		for (int etype = parser.getEventType(); etype != XmlPullParser.END_DOCUMENT; etype = parser.next()) {
			switch (etype) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if ("Latitude".equals(tagName)) {
					dLatitude = Double.parseDouble(parser.nextText());
				} else if ("Longitude".equals(tagName)) {
					dLongitude = Double.parseDouble(parser.nextText());
				} else if ("Course".equals(tagName)) {
					Course = Integer.parseInt(parser.nextText());
					if (idx < busGpsIcons.size())
						busGpsIcons.get(idx++).updateParams(Course, dLatitude, dLongitude, tileProvider);
				}
				break;
			}
		}
	}
	
	/**
	 * The list is refilled with the icon objects stored in mSystemBusIcons, updated in place, so
	 * both hold the same objects.
	 */
	public void parseUpdateRouteBusGpsIcon(InputStream instream, ArrayList<BusGpsIcon> busGpsIcons, TileProvider tileProvider) throws Exception {
		busGpsIcons.clear();

		String DeviceId = null;
		String RunNum = null;		
		double dLatitude = 0;
		double dLongitude = 0;
		int Course = 0;
		String nextStopId = null;		
		int nextStartTime = 0;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");

		for (int etype = parser.getEventType(); etype != XmlPullParser.END_DOCUMENT; etype = parser.next()) {
			switch (etype) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if ("DeviceId".equals(tagName)) {
					DeviceId = parser.nextText();
				} else if ("RunNumber".equals(tagName)) {
					RunNum = parser.nextText();
				} else if ("SnapLatitude".equals(tagName)) {
					dLatitude = Double.parseDouble(parser.nextText());
				} else if ("SnapLongitude".equals(tagName)) {
					dLongitude = Double.parseDouble(parser.nextText());
				} else if ("RouteHeading".equals(tagName)) {
					// The cast truncates toward zero, here and for the minutes: "271.9" becomes
					// 271.
					Course = (int) Double.parseDouble(parser.nextText());
				} else if ("NextStopOrder".equals(tagName)) {
					nextStopId = parser.nextText();
				} else if ("TimeToNextStopMinutes".equals(tagName)) {
					// This element closes one record and applies the values read before it; the
					// break below leaves only the switch, so parsing goes on.
					nextStartTime = (int) Double.parseDouble(parser.nextText());
					BusGpsIcon busGpsIcon = mSystemBusIcons.get(DeviceId);
					// A device missing from the bus list is skipped.
					if (busGpsIcon == null)
						break;
					busGpsIcon.updateParams(Course, dLatitude, dLongitude, tileProvider);					
					busGpsIcon.updateRunInfo(RunNum, nextStopId, nextStartTime);
					busGpsIcons.add(busGpsIcon);
				}
				break;
			}
		}
	}
	
	public void setSelectedRouteId(String routeId) {	
		mSelectedRouteId = routeId;
	}
	
	/**
	 * Returns at once; mRouteNames is filled later on the task's thread, with no completion
	 * signal.
	 */
	public void getRouteNames() {
		new GetRouteNames().execute(BusSystemId);
	}

	
	/**
	 * With no selected route, this logs and drops the callback. Otherwise it queues the callback,
	 * and starts a new task only when no GetRoute task is marked as running. The check is made
	 * under the list's lock, which the task also holds when it clears the flag.
	 */
	public void GetRoute(GetRouteCBFunction cbInstance) {
		if (mSelectedRouteId == null) {
			Log.i("nav", "BusUtil.GetRoute Error: mSelectedRouteId is Null!");
		} else {
			synchronized(mGetRouteCBFunction) {
				mGetRouteCBFunction.add(cbInstance);

				if (mOnLoadGetRoute)
					Log.i("nav", "Concurrent Task: BusUtil.GetRoute");
				else new GetRoute().execute(mSelectedRouteId);
			}
		}
	}
	
	/**
	 * Both places that construct this task do so under the callback list's lock, so the flag its
	 * constructor raises is set before any check can see it.
	 */
	private class GetRoute extends AsyncTask<String, Void, Void> {
		public GetRoute() {
			mOnLoadGetRoute = true;
		}

		// Set once this task has handed its route to the queued callbacks.
		private boolean mDrained = false;

		@Override
		protected Void doInBackground(String... RouteId) {
			String uri = GetBusRoute + RouteId[0];
			String filePath = mCachePath + "/routes/" + RouteId[0] + ".xml";
			
			InputStream instream = IoUtil.getFromFile(filePath);
			try {
				if (instream != null) {
					doCallBack(instream, RouteId[0]);
					instream.close();
				} else {
					// On a cache miss the download is saved and the file reread, so callbacks
					// always parse from a file. If the download yields null, nothing is delivered
					// and, since this task neither drained nor saw the route change, the callbacks
					// wait for the next GetRoute call.
					instream = IoUtil.getFromWeb(uri);
					if (instream != null) {
						IoUtil.saveToFile(instream, filePath);
						instream.close();

						instream = IoUtil.getFromFile(filePath);
						doCallBack(instream, RouteId[0]);
						instream.close();
					}
				}
			} catch (Exception e) {
				// A callback that throws also lands here, before the list is cleared, so mDrained
				// stays false.
				e.printStackTrace();
				IoUtil.closeQuietly(instream);
			}
			// The catch swallows any exception, so this block is reached either way and the flag is
			// cleared. Callbacks queued after the drain, or left for a route selected during the
			// fetch, get a task of their own.
			synchronized(mGetRouteCBFunction) {
				mOnLoadGetRoute = false;
				// Example: a fetch of route "5" ends after "7" was selected; doCallBack returned
				// early, the list was kept, and as the ids differ a task for "7" starts.
				if (!mGetRouteCBFunction.isEmpty() && mSelectedRouteId != null
						&& (mDrained || !RouteId[0].equals(mSelectedRouteId)))
					new GetRoute().execute(mSelectedRouteId);
			}
			return null;
		}
		
		/**
		 * Runs the callbacks in queue order while holding the lock, so GetRoute callers block
		 * until delivery ends; each callback gets the same stream object for setSchedule and then
		 * plotRoute.
		 */
		private void doCallBack(InputStream instream, String routeId) throws Exception {
			synchronized(mGetRouteCBFunction) {
				// The callbacks wait for the route now selected, if it changed during the fetch.
				if (!routeId.equals(mSelectedRouteId))
					return;
				for( GetRouteCBFunction cbinstance : mGetRouteCBFunction) {
					cbinstance.setSchedule(instream);
					cbinstance.plotRoute(instream);
				}
				mGetRouteCBFunction.clear();
				mDrained = true;
			}
		}
	}

	/**
	 * Same cache-or-download steps as GetRoute; the fixed cache file name does not include the
	 * system id.
	 */
	private class GetRouteNames extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... systemId) {
			String uri = GetBusRouteNames + systemId[0];
			String filePath = mCachePath + "/routes/route_names.xml";
			
			InputStream instream = IoUtil.getFromFile(filePath);
			try {
				if (instream != null) {
					parseRouteNames(instream);
					instream.close();
				} else {
					instream = IoUtil.getFromWeb(uri);
					if (instream != null) {
						IoUtil.saveToFile(instream, filePath);
						instream.close();

						instream = IoUtil.getFromFile(filePath);
						parseRouteNames(instream);
						instream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				IoUtil.closeQuietly(instream);
			}
			return null;
		}
		
		/**
		 * Each pair is stored when Name is read, so RouteId must come first; a Name before any
		 * RouteId goes under a null key.
		 */
		private void parseRouteNames(InputStream instream) throws Exception {
			mRouteNames.clear();

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(instream, "UTF-8");

			String RouteId = null;
			String Name = null;

			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("RouteId".equals(tagName)) {
						RouteId = parser.nextText();
					} else if ("Name".equals(tagName)) {
						Name = parser.nextText();
						mRouteNames.put(RouteId, Name);
					}
					break;
				}
			}
		}
	}
}
