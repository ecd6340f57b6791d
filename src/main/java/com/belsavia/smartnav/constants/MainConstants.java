/*
 * Shared constants: string keys, bus, GPS and map service endpoints, query-parameter fragments,
 * map projection limits, zoom ranges, timing, cache sizes and unit conversions. Interface fields
 * are implicitly public static final, so classes such as ButtonFragment implement the interface to
 * use names like ZOOMLEVEL_INCREMENT unqualified.
 */
package com.belsavia.smartnav.constants;

import android.graphics.Color;

public interface MainConstants {

	int APP_VERSION = 1;

	String DeviceId = "device_id";

	String PoiCategory = "poi_category";

	String RequestId = "request_id";

	int REQUEST_ADDRESS = 1001;

	String ScheduleTimeInfo = "schedult_time_info";

	String StopName = "StopName";

	String StopAddress = "StopAddress";

	String StopOrder = "stop_order";

	String TimeZoneId = "Asia/Taipei";

	int SCROLL_TIME = 10;

	int IO_BUFFER_SIZE = 65536;

	// bus
	String BusSystemId = "4";

	String ServerHeaderBus = "http://203.0.113.10/TransitBus/Services/BusSrv.asmx/";

	String ServerHeaderGps = "http://203.0.113.10/TransitBus/Services/GpsSrv.asmx/";

	/**
	 * Every endpoint is a compile-time constant built from ServerHeaderBus or ServerHeaderGps, so
	 * editing a header changes each derived URL, and classes using them must be recompiled to pick
	 * it up. Those ending in a parameter name and an equals sign expect the caller to append the
	 * value.
	 */
	String GetRouteEtas = ServerHeaderBus + "GetRouteEtasJson";

	String GetBusRoute = ServerHeaderBus + "GetBusRouteXml?routeId=";

	String GetLastTrackingEventsByRoute = ServerHeaderBus
			+ "GetLastTrackingEventsByRouteXml?routeId=";

	String GetBusRouteNames = ServerHeaderBus
			+ "GetBusRouteNamesXml?busSystemId=";

	String GetBusRoutesByDateTimeJson = ServerHeaderBus
			+ "GetBusRoutesByDateTimeJson";

	String GetDeviceBusesBySystem = ServerHeaderBus
			+ "GetDeviceBusesBySystemXml?busSystemId=";

	String GetLastGpsReadingsByDevices = ServerHeaderGps
			+ "GetLastGpsReadingsByDevicesXml?deviceIds=";

	String GetNearestStopJSON = ServerHeaderBus
			+ "SpatialSearchBusStopsByRouteJson";

	//is update system bus GPS icons
	boolean UpdateSystemBusGpsIcons = false;

	String GoogleMapUrl = "http://mts.google.com/vt/";
	String OpenStMapUrl = "http://a.tile.openstreetmap.org/";
	String ServerHeaderMap = "http://203.0.113.10:8080/MapServices/services/";
	String RouteUrl = ServerHeaderMap + "Rudolph.asmx/FindRoute?userName=demo_user&password=YOUR_PASSWORD&routeStyle=Fast";
	String Purl = ServerHeaderMap	+ "GetMapImg.aspx?userName=demo_user&password=YOUR_PASSWORD&canvasWidth=256&canvasHeight=256";
	String GetAddressUrl = ServerHeaderMap + "Rudolph.asmx/ReverseGeocode?userName=demo_user&password=YOUR_PASSWORD&radius=1&maxCount=1";

	String PhotoUrl = "http://203.0.113.10/TransitBus/";

	/**
	 * Each fragment starts with an ampersand because it is appended after a URL that already has a
	 * query string, e.g. Purl + StrLat + lat + StrLon + lon.
	 */
	String StrWidth = "&mapWidthInMiles=";
	String StrLat = "&lat=";
	String StrLon = "&lon=";
	String StrOLat = "&oLat=";
	String StrOLon = "&oLon=";
	String StrDLat = "&dLat=";
	String StrDLon = "&dLon=";
	String StrCenterLat = "&centerLat=";
	String StrCenterLon = "&centerLon=";

	double DefaultLatitude = 23.89714;
	double DefaultLongitude = 121.54213;

	double TestLatitude = 32.717856;
	double TestLongitude = -117.1611028;

	// For Google Map -->
	double MinLatitude = -85.05112878;
	/**
	 * 85.05112878 degrees is the latitude where the Web Mercator projection becomes square, so
	 * points beyond it have no tile; EarthRadius is the WGS84 equatorial radius in meters.
	 */
	double MaxLatitude = 85.05112878;
	double MinLongitude = -180;
	double MaxLongitude = 180;
	double EarthRadius = 6378137;
	int TILE_SIZE = 256;

	// GPSReceiver
	int GPS_UPDATE_INTERVAL = 1000;
	int GPS_UPDATE_MIN_DISTANCE = 5;
	/**
	 * Ten times GPS_UPDATE_INTERVAL: 1000 * 10 = 10000, in the same unit.
	 */
	int BUS_UPDATE_INTERVAL = GPS_UPDATE_INTERVAL * 10;

	// Map zoom <--
	int MY_DEFAULT_ZOOMLEVEL = 14;
	int MY_MINIMUM_ZOOMLEVEL = 9;
	int MY_MAXIMUM_ZOOMLEVEL = 18;
	// Map zoom <--

	// Map coordinates <--
	int ZOOMLEVEL_DEFAULT = 70;
	/**
	 * This scale is separate from the MY_ levels: each ButtonFragment press changes it by
	 * ZOOMLEVEL_INCREMENT, so from 70 a zoom-in asks for 75, and 45 to 90 spans nine steps.
	 */
	int ZOOMLEVEL_MINIMUM = 45;
	int ZOOMLEVEL_MAXIMUM = 90;
	int ZOOMLEVEL_INCREMENT = 5;
	// Map coordinates <--

	// GPS icon -->
	int POI_ICON_HALF_SIZE = 16;
	int POI_BUS_GPS = 1001;
	int POI_BUS_STOP = 1002;
	// GPS icon <--

	// Route line style <--
	int ROUTE_WIDTH = 5;
	int ROUTE_COLOR = Color.BLUE;
	// Route line style <--

	// Image cache
	int HTTP_CONNECTION_TIMEOUT = 10 * 1000;
	/** Fraction of the available memory used by the memory cache. */
	double MemoryCacheSize = 0.50;
	/**
	 * 192 * 1024 * 1024 = 201,326,592, which fits in an int; a multiplier of 2048 or more would
	 * overflow.
	 */
	int DISK_CACHE_SIZE = 192 * 1024 * 1024;

	/** Sleep time in ms while loading tiles. **/
	int LOAD_TILE_SLEEP_TIME = 250;

	/** Image compression quality. */
	int COMPRESS_QUALITY = 100;

	// Map Drawing
	float FlingIncrement = 50.0f;
	float FlingInertia = 0.80f;
	float ScrollDecrement = 0.5f;

	// 1.609344 km equals one mile
	double MileMeter = 1609.344;

	// 1.8520 km equals one NauticalMile
	double NauticalMileMeter = 1852;

	// 3.2808399 feet equals one meter
	double MeterFeet = 3.2808399;

}
