/*
 * Launches the app, shows the map and gives it a GPS fix, then long-presses a geographic point
 * turned into screen pixels through the tile provider's state. The drop icon, the request dialog's
 * address text, its Go button and the route provider's first route are checked in turn. After
 * zooming out by button, a press near the corner must find no address.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.belsavia.smartnav.icons.DropIcon;
import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.utils.PointD;
import com.belsavia.smartnav.utils.Route;
import com.belsavia.smartnav.utils.TileSystem;
import com.belsavia.smartnav.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A long press drops a pin, looks up the address under it and fetches a route there. */
@RunWith(RobolectricTestRunner.class)
public class DropPinTest {
    @Test
    public void dropsAPinWithItsAddressAndARouteThereOrNoAddressFarAway() {
        MainActivity activity = AppHost.launch();
        MapView map = AppHost.showMap(activity);
        AppHost.fix(activity, 23.8905, 121.5480);
        // The fix is where the fetched route has to start, so it must be captured before the
        // press.
        AppHost.runUntil("a GPS fix", () -> map.mGpsCaptured);

        // At the Main Gate's address point.
        TileProvider tiles = map.mTileProvider;
        // Converts the target latitude and longitude to screen pixels with the tile provider's
        // zoom, screen centre and tile size, so the press lands on that point.
        AlertDialog request = longPress(map, TileSystem.lon2ScreenX(tiles.mTileZoom, 121.5422, tiles.mScreenLon, tiles.mTileSize),
                TileSystem.lat2ScreenY(tiles.mTileZoom, 23.8972, tiles.mScreenLat, tiles.mTileSize));
        DropIcon pin = map.mIconProvider.mDropIcon;
        assertTrue(pin.mShow && pin.mShown);
        // Allowed within 2e-4 degrees, since the press lands on a whole pixel.
        assertEquals(23.8972, pin.mLatitude, 2e-4);
        assertEquals(121.5422, pin.mLongitude, 2e-4);
        TextView message = request.findViewById(R.id.req_message);
        // The address arrives later; until then the message begins with "Looking up".
        AppHost.runUntil("the address", () -> !message.getText().toString().startsWith("Looking up"));
        assertEquals("1 Daxue Rd, Sec. 2\nShoufeng, Hualien 974", message.getText().toString());

        Button go = request.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Go", go.getText().toString());
        // Go stays disabled until the route to the pin has arrived.
        AppHost.runUntil("the route", go::isEnabled);
        go.performClick();
        Route route = map.mRouteProvider.mRoutes.get(0);
        assertTrue(route.mRouteID.startsWith("R"));
        PointD from = route.mGeoPoints.get(0), to = route.mGeoPoints.get(route.mGeoPoints.size() - 1);
        // The route runs from the GPS fix to the pin's own coordinates.
        assertEquals(23.8905, from.x, 1e-5);
        assertEquals(121.5480, from.y, 1e-5);
        assertEquals(pin.mLatitude, to.x, 1e-5);
        assertEquals(pin.mLongitude, to.y, 1e-5);

        // Zoomed out, the map's corner is far from any address.
        for (int zoom = 65; zoom >= 45; zoom -= 5)
            AppHost.zoom(AppHost.find(activity, R.id.btn_zoomout), tiles, zoom);
        TextView far = longPress(map, 5, 5).findViewById(R.id.req_message);
        AppHost.runUntil("no address", () -> !far.getText().toString().startsWith("Looking up"));
        assertEquals("address not found", far.getText().toString());
    }

    /**
     * Keeps the latest dialog from before the press, so the wait can tell a new showing dialog
     * from an old one; the finger is held for 1000 ms.
     */
    private static AlertDialog longPress(MapView map, int x, int y) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.press(map, x, y, 1000);
        AppHost.runUntil("the request dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
