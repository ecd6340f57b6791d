/*
 * Launches the app with the map shown and waits for bus icons with a run number. It then reads the
 * stub service's tracking answer directly and checks that the first event's device has an icon
 * with that run and position. Pressing the map at that icon's screen point must open a dialog
 * whose title, info line and photo come from the same icon.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsavia.smartnav.icons.BusGpsIcon;
import com.belsavia.smartnav.icons.IconView;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.views.MapView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The route's buses where the service reports them, and a bus's dialog. */
@RunWith(RobolectricTestRunner.class)
public class LiveBusesTest {
    /**
     * Captures device id, run number, latitude and longitude; it only matches when these elements
     * are adjacent, in this order, with unsigned decimal coordinates.
     */
    private static final Pattern EVENT = Pattern.compile(
            "<DeviceId>(\\w+)</DeviceId><RunNumber>(\\d+)</RunNumber><SnapLatitude>([\\d.]+)</SnapLatitude><SnapLongitude>([\\d.]+)");

    @Test
    public void placesTheBusesAndOpensABusDialog() throws IOException {
        MainActivity activity = AppHost.launch();
        MapView map = AppHost.showMap(activity);
        // Waiting for a filled run number, not just any icon, means a tracking event has been
        // applied before the lookup below.
        AppHost.runUntil("the buses", () -> !BusUtil.getInstance().mSystemBusIcons.isEmpty()
                && BusUtil.getInstance().mSystemBusIcons.values().stream().anyMatch(bus -> !bus.mRunNumber.isEmpty()));

        // Where the service places the route's first bus on the way now.
        Matcher event = EVENT.matcher(get("http://203.0.113.10/TransitBus/Services/BusSrv.asmx/GetLastTrackingEventsByRouteXml?routeId=11"));
        assertTrue(event.find());
        // Icons are keyed by device id, so group 1 finds the icon of the event's bus.
        BusGpsIcon bus = BusUtil.getInstance().mSystemBusIcons.get(event.group(1));
        assertEquals(event.group(2), bus.mRunNumber);
        // The 5e-4 tolerance means that, for a snap latitude of 23.8950, any icon latitude from
        // 23.8945 to 23.8955 passes.
        assertEquals(Double.parseDouble(event.group(3)), bus.mLatitude, 5e-4);
        assertEquals(Double.parseDouble(event.group(4)), bus.mLongitude, 5e-4);
        assertTrue(bus.mShown);

        AppHost.press(map, IconView.x(bus), IconView.y(bus), 50);
        AppHost.runUntil("the bus's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.DialogTitle).isShown());
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bus.mCompany + " " + bus.mLabel + " (capacity: " + bus.mCapacity + ")",
                ((TextView) dialog.findViewById(R.id.DialogTitle)).getText().toString());
        String info = ((TextView) dialog.findViewById(R.id.DialogInfo)).getText().toString();
        assertTrue(info, info.startsWith("Run " + bus.mRunNumber + ", next stop: "));
        // Guards against an unset field being printed as the word null.
        assertFalse(info, info.contains("null"));
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.DialogImg)).getDrawable();
        assertEquals(160, photo.getBitmap().getWidth());
    }

    private static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
