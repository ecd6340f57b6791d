/*
 * Shows the map and checks the selected route's name, the scrolling info line, the route's
 * six-point line and its six stop icons in order. It then picks the sixth stop in the planner and
 * returns to the map. The map must then be centred on that stop, with the red pin moved there.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.belsavia.smartnav.icons.BusStopIcon;
import com.belsavia.smartnav.icons.IconView;
import com.belsavia.smartnav.utils.Route;
import com.belsavia.smartnav.views.MapView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The selected route's line and numbered stops on the map, the selected stop red and panned to. */
@RunWith(RobolectricTestRunner.class)
public class RouteOnMapTest {
    @Test
    public void plotsTheRouteAndPansToTheSelectedStop() {
        MainActivity activity = AppHost.launch();
        MapView map = AppHost.showMap(activity);
        TextView top = AppHost.find(activity, R.id.text_selected_route);
        AppHost.runUntil("the route's name", () -> top.getText().length() > 0);
        assertEquals("route: Campus Loop", top.getText().toString());
        TextView info = AppHost.find(activity, R.id.marquee_info);
        int scrolled = info.getScrollX();
        // Any change of the scroll offset counts as the marquee running.
        AppHost.runUntil("the info line scrolling", () -> info.getScrollX() != scrolled);

        Route line = map.mRouteProvider.mRoutes.get(0);
        assertTrue(line.mValid);
        assertEquals(6, line.mGeoPoints.size());
        // The last vertex is the Hospital's position, which the pan below aims at.
        assertEquals(23.8905, line.mGeoPoints.get(5).x, 1e-9);
        assertEquals(121.5480, line.mGeoPoints.get(5).y, 1e-9);
        List<BusStopIcon> stops = map.mIconProvider.mBusStopIcons;
        assertEquals(6, stops.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf(i + 1), stops.get(i).mOrder);
            // Pins are compared by identity with the shared BusStopIcon images; only index 2
            // starts red.
            assertSame(i == 2 ? BusStopIcon.mBusPinR : BusStopIcon.mBusPin, IconView.image(stops.get(i)));
        }

        // Another stop chosen in the planner is the red one, and the map pans to it.
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        // Selection 5 is the sixth stop, the Hospital.
        AppHost.<Spinner>find(activity, R.id.StopSpinner).setSelection(5);
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        AppHost.runUntil("the pan to the Hospital", () -> Math.abs(map.mTileProvider.getScreenCenterLat() - 23.8905) < 1e-4
                && Math.abs(map.mTileProvider.getScreenCenterLon() - 121.5480) < 1e-4);
        // The stop that was red before must go back to the plain pin.
        assertSame(BusStopIcon.mBusPin, IconView.image(stops.get(2)));
        assertSame(BusStopIcon.mBusPinR, IconView.image(stops.get(5)));
    }
}
