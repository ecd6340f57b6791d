/*
 * Feeds hand-written XML strings through the parsers in Route and BusUtil and checks the fields
 * they fill. Route vertices are read as a start point in hundred-thousandths of a degree followed
 * by deltas, and a route answer supplies the stops and the shape. Bus records are keyed by device
 * id and then updated in place by tracking events. The bus test launches the app only to get the
 * map's TileProvider, which the tracking parser takes.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.belsavia.smartnav.icons.BusGpsIcon;
import com.belsavia.smartnav.icons.BusStopIcon;
import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.Route;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers of the route, bus and tracking answers. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    @Test
    public void routeVerticesAreDeltasIn100000thsOfADegree() throws Exception {
        Route route = new Route(5, Color.BLUE);
        // From the start 2500000, 12150000, the delta 10, -5 gives 25.0001, 121.49995, and the
        // next delta 20, 0 gives 25.0003, 121.49995; x holds the latitude and y the longitude.
        route.parseRoute(xml("<RouteResult><RouteID>R7</RouteID><Vertices>3,2500000,12150000,10,-5,20,0</Vertices></RouteResult>"));
        assertTrue(route.mValid);
        assertEquals("R7", route.mRouteID);
        assertEquals(3, route.mGeoPoints.size());
        assertEquals(25.0001, route.mGeoPoints.get(1).x, 1e-9);
        assertEquals(121.49995, route.mGeoPoints.get(1).y, 1e-9);
        assertEquals(25.0003, route.mGeoPoints.get(2).x, 1e-9);
        assertEquals(121.49995, route.mGeoPoints.get(2).y, 1e-9);
        // Maneuver indexes point at the points after the start, here 1 and 2.
        assertEquals(Arrays.asList(1, 2), route.mManeuvers);

        // Each of two segments keeps its final point.
        route.parseRoute(xml("<RouteResult><RouteID>R8</RouteID><Vertices>3,2500000,12150000,10,-5,20,0</Vertices>"
                + "<Vertices>2,2500030,12149995,0,10,0,10</Vertices></RouteResult>"));
        // Reusing the Route shows that each parse starts over: six points, the second segment's
        // three after the first's three, not nine.
        assertEquals(6, route.mGeoPoints.size());
        assertEquals(25.0003, route.mGeoPoints.get(2).x, 1e-9);
        // Point 5 is 121.49995 plus two deltas of 10, which is 121.50015.
        assertEquals(121.50015, route.mGeoPoints.get(5).y, 1e-9);
        assertEquals(Arrays.asList(1, 2, 4, 5), route.mManeuvers);

        // A segment with a single delta pair and no RouteID leaves the route invalid.
        route.parseRoute(xml("<RouteResult><Vertices>2,2500000,12150000,10,-5</Vertices></RouteResult>"));
        assertFalse(route.mValid);
    }

    @Test
    public void routeStopsAndShape() throws Exception {
        Route route = new Route(5, Color.BLUE);
        ArrayList<BusStopIcon> stops = new ArrayList<>();
        BusUtil.getInstance().parseRouteStops(xml("<BusRoute><Name>Campus Loop</Name><Stops>"
                + stop(1, "Library", "1 Daxue Rd", 23.899, 121.538) + stop(2, "Hospital", "50 Zhiqiang Rd", 23.8905, 121.548)
                + "</Stops><ShapePoints>121.538,23.899 121.548,23.8905</ShapePoints></BusRoute>"), route, stops);
        assertTrue(route.mValid);
        // Shape points arrive as longitude,latitude pairs but are stored with x as latitude and y
        // as longitude, as for vertices.
        assertEquals(23.8905, route.mGeoPoints.get(1).x, 1e-9);
        assertEquals(121.548, route.mGeoPoints.get(1).y, 1e-9);
        assertEquals(2, stops.size());
        BusStopIcon hospital = stops.get(1);
        // The order comes from the Stop element's attribute and is kept as text.
        assertEquals("2", hospital.mOrder);
        assertEquals("Hospital", hospital.mLabel);
        assertEquals("50 Zhiqiang Rd", hospital.mAdress);
        assertEquals(23.8905, hospital.mLatitude, 1e-9);
        assertEquals(121.548, hospital.mLongitude, 1e-9);
    }

    @Test
    public void busesAndTheirTrackingEvents() throws Exception {
        // The map's tile provider places the buses; the map stays hidden, so it polls no buses.
        AppHost.launch();
        TileProvider tiles = SmartNav.getMapView().mTileProvider;
        BusUtil buses = BusUtil.getInstance();
        buses.parseSystemBusIcons(xml("<ArrayOfDeviceBus>"
                + bus("V101", "D101", "Campus 1", "42", "Images/Buses/largebus.png", "Images/Photos/bus_101.png")
                + bus("V301", "D301", "Green 1", "20", "Images/Buses/ebus.png", "Images/Photos/bus_301.png") + "</ArrayOfDeviceBus>"));
        assertEquals(2, buses.mSystemBusIcons.size());
        BusGpsIcon green = buses.mSystemBusIcons.get("D301");
        assertEquals("V301", green.mVehicleId);
        assertEquals("Green 1", green.mLabel);
        assertEquals("20", green.mCapacity);
        // The photo is expected under the company name with its space turned into an underscore,
        // followed by the file name of the photo URL.
        assertEquals("DongHwa_Bus/bus_301.png", green.mPhoto);

        ArrayList<BusGpsIcon> onRoute = new ArrayList<>();
        buses.parseUpdateRouteBusGpsIcon(xml("<ArrayOfTrackingEvent><TrackingEvent><DeviceId>D301</DeviceId><RunNumber>7</RunNumber>"
                + "<SnapLatitude>23.895</SnapLatitude><SnapLongitude>121.537</SnapLongitude><RouteHeading>271.8</RouteHeading>"
                + "<NextStopOrder>2</NextStopOrder><TimeToNextStopMinutes>3.9</TimeToNextStopMinutes></TrackingEvent>"
                + "</ArrayOfTrackingEvent>"), onRoute, tiles);
        // The event updates the icon already held for D301, so that same object is the one listed
        // as on the route.
        assertEquals(Arrays.asList(green), onRoute);
        assertEquals(23.895, green.mLatitude, 1e-9);
        assertEquals(121.537, green.mLongitude, 1e-9);
        assertEquals("7", green.mRunNumber);
        assertEquals("2", green.mNextStopOrder);
        // TimeToNextStopMinutes 3.9 is expected as 3, so the fraction is cut off rather than
        // rounded.
        assertEquals(3, green.mTimeToNextStop);
    }

    private static String stop(int order, String name, String address, double lat, double lon) {
        // RouteStopId is 11 followed by the order, so stop 2 gets 112.
        return "<Stop order=\"" + order + "\"><RouteStopId>11" + order + "</RouteStopId><BusStop><Name>" + name + "</Name><Address>"
                + address + "</Address><Latitude>" + lat + "</Latitude><Longitude>" + lon + "</Longitude></BusStop></Stop>";
    }

    private static String bus(String vehicle, String device, String name, String capacity, String icon, String photo) {
        return "<DeviceBus><VehicleId>" + vehicle + "</VehicleId><DeviceId>" + device + "</DeviceId><Nickname>" + name
                + "</Nickname><Company>DongHwa Bus</Company><Capacity>" + capacity + "</Capacity><IconUrl>" + icon
                + "</IconUrl><PhotoUrl>" + photo + "</PhotoUrl></DeviceBus>";
    }

    static InputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
