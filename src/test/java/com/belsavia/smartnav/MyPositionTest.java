/*
 * Feeds location fixes through AppHost and checks the own-position icon. It then locks the map on
 * that icon with the GPS button and checks that the map follows a later fix until a drag unlocks
 * it. Finally it stops the GPS listener, and also starts a second activity with every provider
 * off, checking that no GPS request remains either time.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageButton;

import com.belsavia.smartnav.icons.GpsIcon;
import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.views.MapView;
import com.belsavia.smartnav.widgets.GpsMod;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The own-position icon from location fixes; the GPS button follows it until a drag. */
@RunWith(RobolectricTestRunner.class)
public class MyPositionTest {
    @Test
    public void placesTheOwnPositionAndFollowsItUntilADrag() {
        MainActivity activity = AppHost.launch();
        MapView map = AppHost.showMap(activity);
        GpsIcon me = map.mIconProvider.mGpsIcon;
        AppHost.fix(activity, 23.8950, 121.5440);
        // Exact equality is used, so the fix's coordinates must reach the icon unchanged.
        AppHost.runUntil("the own position", () -> me.mShown && me.mLatitude == 23.8950 && me.mLongitude == 121.5440);

        ImageButton gps = AppHost.find(activity, R.id.btn_mark_gps);
        gps.performClick();
        AppHost.runUntil("the map on the own position", () -> map.mGpsIconLocked && centredOn(map.mTileProvider, 23.8950, 121.5440));
        // The button's image shows the state: mark_lockgps while locked, mark_gps once unlocked.
        assertEquals(R.drawable.mark_lockgps, shadowOf(gps.getDrawable()).getCreatedFromResId());

        // While locked, the map follows the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.fix(activity, 23.8930, 121.5460);
        AppHost.runUntil("the map following", () -> centredOn(map.mTileProvider, 23.8930, 121.5460));

        // A drag of 60 by 40 pixels must be enough to unlock the map.
        AppHost.drag(map, 100, 100, 160, 140);
        AppHost.runUntil("the GPS button unlocked", () -> shadowOf(gps.getDrawable()).getCreatedFromResId() == R.drawable.mark_gps);
        assertFalse(map.mGpsIconLocked);

        // Stopping removes the listener that was registered.
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        GpsMod.getInstance().stopGPSListener();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // With every location provider off, the app starts and asks for no fixes.
        for (String provider : locations.getAllProviders())
            shadowOf(locations).setProviderEnabled(provider, false);
        // A fresh activity built with every provider disabled checks the start path, not the stop
        // path above.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * True when both centre coordinates lie strictly within 1e-4 degrees of the target; for
     * 23.8950, a centre of 23.89509 passes and 23.89511 does not.
     */
    private static boolean centredOn(TileProvider tiles, double lat, double lon) {
        return Math.abs(tiles.getScreenCenterLat() - lat) < 1e-4 && Math.abs(tiles.getScreenCenterLon() - lon) < 1e-4;
    }
}
