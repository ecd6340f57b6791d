/*
 * Selects the last stop and waits for an estimate in the schedule spinner. It then checks each row
 * of the stops list against the first row whose time is red.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The route's stops with the selected run's estimates, its next stop red, passed stops marked. */
@RunWith(RobolectricTestRunner.class)
public class RouteScheduleTest {
    /**
     * Matched against the whole text, so 12 min, < 1 min and arriving pass, but 12 min late does
     * not.
     */
    static final String ESTIMATE = "(\\d+|< 1) min|arriving";

    @Test
    public void listsTheStopsWithTheRunsEstimatesAndPassedStops() {
        MainActivity activity = AppHost.launch();
        // The Hospital is the last stop: the first bus on the way, the run selected, has it ahead.
        AppHost.<Spinner>find(activity, R.id.StopSpinner).setSelection(5);
        AppHost.runUntil("the Hospital's estimate", () -> String.valueOf(
                AppHost.<Spinner>find(activity, R.id.ScheduleSpinner).getItemAtPosition(0)).matches(ESTIMATE));

        activity.getSupportActionBar().setSelectedNavigationItem(1);
        ListView stops = AppHost.find(activity, R.id.stopsList);
        AppHost.runUntil("the stops listed", () -> stops.getChildCount() == 6);
        // The first red row is the next stop; the rows above it count as passed.
        int next = -1;
        for (int i = 0; i < 6; i++) {
            TextView time = stops.getChildAt(i).findViewById(R.id.schedule_Time);
            if (time.getCurrentTextColor() == Color.RED && next < 0)
                next = i;
        }
        // At least one stop must already be passed.
        assertTrue(next >= 1);
        for (int i = 0; i < 6; i++) {
            TextView time = stops.getChildAt(i).findViewById(R.id.schedule_Time);
            assertTrue(i + ": " + time.getText(), time.getText().toString().trim().matches(i < next ? "passed" : ESTIMATE));
            // Only the next stop's time is red; all the others are black.
            assertEquals(i == next ? Color.RED : Color.BLACK, time.getCurrentTextColor());
        }
        assertEquals("Main Gate", ((TextView) stops.getChildAt(2).findViewById(R.id.stop_name)).getText().toString());
    }
}
