package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route's stops, the nearest selected, and a stop's live estimates and times. */
@RunWith(RobolectricTestRunner.class)
public class StopsAndTimesTest {
    private static final String ESTIMATE = "(\\d+|< 1) min|arriving";

    @Test
    public void selectsTheNearestStopAndListsEstimatesThenTimes() {
        MainActivity activity = AppHost.launch();
        Spinner stops = AppHost.find(activity, R.id.StopSpinner);
        Spinner times = AppHost.find(activity, R.id.ScheduleSpinner);

        // Without a fix, the default position is by Campus Loop's Main Gate.
        assertEquals("3 Main Gate", stops.getSelectedItem());

        // The Hospital is the last stop, so each bus on the way has it ahead.
        stops.setSelection(5);
        AppHost.runUntil("the Hospital's times", () -> times.getCount() > 0);
        List<String> items = AppHost.items(times);
        assertTrue(items.toString(), items.get(0).matches(ESTIMATE));
        assertTrue(items.toString(), items.get(items.size() - 1).matches("\\d\\d:\\d\\d|passed|" + ESTIMATE));

        // With a fix by the Temple, Station Express selects its Temple stop.
        AppHost.fix(activity, 23.9041, 121.5459);
        AppHost.<Spinner>find(activity, R.id.RouteSpinner).setSelection(1);
        AppHost.runUntil("Station Express's stops", () -> "3 Temple".equals(stops.getSelectedItem()));
        assertEquals("1 Train Station", stops.getItemAtPosition(0));
    }
}
