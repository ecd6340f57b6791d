package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routes running on the chosen day, in the route spinner. */
@RunWith(RobolectricTestRunner.class)
public class RoutesForADayTest {
    @Test
    public void listsTheDaysRoutesByFirstDepartureAndNoServiceOnADayWithout() throws IOException {
        MainActivity activity = AppHost.launch();
        Spinner routes = AppHost.find(activity, R.id.RouteSpinner);

        // The service lists Station Express first; Campus Loop leaves earlier, the eBus comes last.
        List<String> items = AppHost.items(routes);
        assertEquals(3, items.size());
        assertTrue(items.get(0), items.get(0).startsWith("00:00, 00:30, 01:00, ") && items.get(0).endsWith("23:20 departs Campus Loop\t"));
        assertTrue(items.get(1), items.get(1).startsWith("00:15, ") && items.get(1).endsWith(" departs Station Express\t"));
        assertEquals("eBus Green Line", items.get(2));

        // While the service does not answer, another day shows no routes rather than this day's.
        AppHost.servicesDown();
        AppHost.pickDate(activity, LocalDate.of(2027, 3, 8));
        AppHost.servicesUp();
        assertEquals(Collections.singletonList("no service"), AppHost.items(routes));

        // No route runs on Lunar New Year's Day.
        AppHost.pickDate(activity, LocalDate.of(2027, 2, 6));
        assertEquals("2027-02-06", AppHost.<TextView>find(activity, R.id.user_custom_date_text).getText().toString());
        assertEquals(Collections.singletonList("no service"), AppHost.items(routes));
        assertEquals(0, AppHost.<Spinner>find(activity, R.id.StopSpinner).getCount());
    }
}
