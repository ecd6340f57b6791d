/*
 * Holds one route as latitude/longitude points parsed from XML and draws it as a half-transparent
 * stroke over the map. parseRoute fills the points, updateParams projects them through TileSystem
 * into an Android Path for the current view, and draw or shift paints that path. The path changes
 * only in updateParams or shift, so it must be rebuilt after the map moves.
 */
package com.belsavia.smartnav.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.Xml;

import com.belsavia.smartnav.SmartNav;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Route {
	public boolean mValid = false;
	public String mRouteID = "";
	public ArrayList<PointD> mGeoPoints = new ArrayList<PointD>();
	public ArrayList<Integer> mManeuvers = new ArrayList<Integer>();
	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();
	
	/**
	 * Alpha is set after the color because setColor also sets alpha; 128 of 255 is about half
	 * opacity.
	 */
	public Route(int res, int color) {
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(res);
		mPaint.setColor(color);
		mPaint.setAlpha(128);
	}
	
	/**
	 * Vertices text is comma separated: the first token is skipped, the next two are absolute
	 * latitude and longitude, the rest are delta pairs. Example "v,4230000,-8310000,10,-20,5,5"
	 * yields (42.3, -83.1), (42.3001, -83.1002), then at closing (42.30015, -83.10015).
	 */
	public void parseRoute(InputStream instream) throws Exception {
		mValid = false;
		mGeoPoints.clear();
		mManeuvers.clear();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(instream, "UTF-8");
		String tmp[] = null;
		int Lat = 0;
		int Lng = 0;
		int i = 0;

		for (int etype = parser.getEventType(); etype != XmlPullParser.END_DOCUMENT; etype = parser.next()) {
			switch (etype) {
			case XmlPullParser.START_TAG:
				String tagName = parser.getName();
				if ("Vertices".equals(tagName)) {
					// The previous Vertices element's final delta pair is appended, as after the
					// parse loop, before this element's points.
					if (tmp != null) {
						Lat += Integer.parseInt(tmp[i++]);
						Lng += Integer.parseInt(tmp[i]);
						mGeoPoints.add(new PointD(Lat/100000.0, Lng/100000.0));
						mManeuvers.add(mGeoPoints.size()-1);
					}
					// first point absolute, following points as lat/lon deltas, in 1/100000 degree
					tmp = parser.nextText().split(",");
					Lat = Integer.parseInt(tmp[1]);
					Lng = Integer.parseInt(tmp[2]);
					mGeoPoints.add(new PointD(Lat/100000.0, Lng/100000.0));
					// Advances two tokens per pair and stops before the final pair, which is added
					// at the next Vertices element or after the parse loop.
					for (i=3; i<tmp.length-2; i++) {
						Lat += Integer.parseInt(tmp[i++]);
						Lng += Integer.parseInt(tmp[i]);
						mGeoPoints.add(new PointD(Lat/100000.0, Lng/100000.0));
					}
					// With the index added when the final pair is appended, each Vertices element
					// puts two consecutive indices into mManeuvers: its next-to-last and last
					// point.
					mManeuvers.add(mGeoPoints.size()-1);
				} else if ("RouteID".equals(tagName)) {
					mRouteID = parser.nextText();
					// Only RouteID marks the route valid; without it the final pair is not
					// appended and nothing is drawn.
					mValid = true;
				}
				break;
			}
		}
		
		if (mValid) {
			Lat += Integer.parseInt(tmp[i++]);
			Lng += Integer.parseInt(tmp[i]);
			mGeoPoints.add(new PointD(Lat/100000.0, Lng/100000.0));
			mManeuvers.add(mGeoPoints.size()-1);
			Log.d("nav", "Route segment size: " + mGeoPoints.size());
		}
	}

	/**
	 * mapLat and mapLon are the view's top-left corner; a point counts as visible only strictly
	 * inside the box reaching the main view's bottom and right edges.
	 */
	public void updateParams(int mapLevel, double mapLat, double mapLon, int mapSize) {
		if (mValid==false) return;

		double screenBottomLat = TileSystem.screenY2Lat(mapLevel, SmartNav.mMainHeight, mapLat, mapSize);
		double screenRightLon = TileSystem.screenX2Lon(mapLevel, SmartNav.mMainWidth, mapLon, mapSize);
		
		boolean prePointStatus = false;
		boolean nowPointStatus = false;
		mPath.reset();
		for (int i=0; i<mGeoPoints.size(); i++) {
			double lat = mGeoPoints.get(i).x;
			double lon = mGeoPoints.get(i).y;

			if (lat<mapLat && lat>screenBottomLat && lon>mapLon && lon<screenRightLon)
				nowPointStatus = true;
			else nowPointStatus = false;
			
			if (i==0) {
				mPath.moveTo(TileSystem.lon2ScreenX(mapLevel, lon, mapLon, mapSize),
						TileSystem.lat2ScreenY(mapLevel, lat, mapLat, mapSize));
			} else {
				// A segment is drawn when either end is visible; if only the new point is, the pen
				// first jumps to the hidden previous one. Segments with both ends hidden are
				// dropped even if they cross the view.
				if (prePointStatus) {
					mPath.lineTo(TileSystem.lon2ScreenX(mapLevel, lon, mapLon, mapSize),
							TileSystem.lat2ScreenY(mapLevel, lat, mapLat, mapSize));
				} else if (nowPointStatus) {
					mPath.moveTo(TileSystem.lon2ScreenX(mapLevel, mGeoPoints.get(i-1).y, mapLon, mapSize),
							TileSystem.lat2ScreenY(mapLevel, mGeoPoints.get(i-1).x, mapLat, mapSize));
					mPath.lineTo(TileSystem.lon2ScreenX(mapLevel, lon, mapLon, mapSize),
							TileSystem.lat2ScreenY(mapLevel, lat, mapLat, mapSize));
				}
			}
			prePointStatus = nowPointStatus;
		}
	}

	public void draw(Canvas canvas) {
		if (mValid) canvas.drawPath(mPath, mPaint);
	}
	
	/**
	 * The offset changes the stored path, so repeated shifts add up until updateParams rebuilds
	 * it.
	 */
	public void shift(Canvas canvas, int left, int top) {
		if (mValid) {
			mPath.offset(-left, -top);
			canvas.drawPath(mPath, mPaint);
		}
	}
}
