/*
 * Writes a route file into the cache and loads it through ScheduleUtil for the day set in
 * BusUtil's mUserCustomCalendar. For another day the load returns true at once and no callback
 * runs. For today it returns false, requests estimates from the service and notifies every waiting
 * listener when the answer comes. Runs are filtered by weekday, and for today finished runs are
 * dropped.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.ScheduleUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route's schedule for the chosen day, read from its cached route file. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilTest {
    /** Route 98, which the bus service does not know: only its cached file has it. */
    private static final String ROUTE = "<BusRoute><Name>Test Line</Name><Stops>"
            + "<Stop order=\"1\"><RouteStopId>9801</RouteStopId><BusStop><Name>North</Name><StopId>N</StopId>"
            + "<PhotoUrl>files/stopPhotos/N.png</PhotoUrl></BusStop></Stop>"
            + "<Stop order=\"2\"><RouteStopId>9802</RouteStopId><BusStop><Name>South</Name><StopId>S</StopId>"
            + "<PhotoUrl>files/stopPhotos/S.png</PhotoUrl></BusStop></Stop></Stops><Runs>"
            + run(1, 127, "00:00", "00:01") + run(2, 31, "12:00", "12:10") + run(3, 127, "23:58", "23:59") + "</Runs></BusRoute>";

    /**
     * Records which callbacks a listener received; a separate test instance's map tells the second
     * caller's calls apart.
     */
    private final Map<String, Boolean> mCalls = new HashMap<>();
    private final ScheduleUtil.GetScheduleCBFunction mListener = new ScheduleUtil.GetScheduleCBFunction() {
        @Override
        public void OnGetScheduleDate() {
            mCalls.put("date", true);
        }

        @Override
        public void OnUpdateEstimateTimes(boolean isRouteChange) {
            mCalls.put("estimates", true);
        }
    };

    @Test
    public void anotherDayKeepsItsRunsOfThatWeekdayWhole() throws Exception {
        cache("98");
        ScheduleUtil schedule = ScheduleUtil.getInstance();
        // This day keeps all three runs, as the schedule for 9802 below shows.
        BusUtil.getInstance().mUserCustomCalendar = day(2027, Calendar.MARCH, 8);
        assertTrue(schedule.LoadSchedule(mListener, "98"));
        assertEquals(Arrays.asList("North", "South"), schedule.getStopNames());
        assertEquals(Arrays.asList("1", "2"), schedule.getStopOrders());
        assertEquals("Test Line", schedule.getRouteName());
        // The photo URL is the service's base followed by the stop's PhotoUrl, and the photo name
        // is its last path segment.
        assertEquals("http://203.0.113.10/ShuttleService/files/stopPhotos/S.png", schedule.getPhotoUrl(1));
        assertEquals("S.png", schedule.getPhotoName(1));
        assertEquals(Arrays.asList("00:01", "12:10", "23:59"), schedule.getScheduleByRouteStopId("9802"));

        // On a Sunday the weekday run is left out.
        BusUtil.getInstance().mUserCustomCalendar = day(2027, Calendar.MARCH, 7);
        // On the Sunday, run 2, with DaysOfWeek 31, is dropped, while runs 1 and 3, with 127,
        // stay.
        assertTrue(schedule.LoadSchedule(mListener, "98"));
        assertEquals(Arrays.asList("00:01", "23:59"), schedule.getScheduleByRouteStopId("9802"));
        // Neither load of another day calls the listener.
        assertTrue(mCalls.isEmpty());
    }

    @Test
    public void todayDropsFinishedRunsAndKeepsNoEstimatesOnAServiceError() throws Exception {
        AppHost.startHost();
        cache("97");
        ScheduleUtil schedule = ScheduleUtil.getInstance();
        BusUtil.getInstance().mUserCustomCalendar = Calendar.getInstance();
        // A false return means the estimates were requested and will arrive later through the
        // listener.
        assertFalse(schedule.LoadSchedule(mListener, "97"));
        // A second caller while the estimates are on the way is told when they come, too.
        ScheduleUtilTest second = new ScheduleUtilTest();
        assertFalse(schedule.LoadSchedule(second.mListener, "97"));
        AppHost.runUntil("the estimates answer", () -> mCalls.containsKey("estimates") && second.mCalls.containsKey("estimates"));
        // Keys are run numbers: run 1 ended at 00:01 and is gone, while run 3 at 23:59 remains, so
        // the test expects to run between those two times.
        HashMap<Integer, String> times = schedule.getScheduleWithRunNumberByRouteStopId("9702");
        assertFalse(times.containsKey(1));
        assertEquals("23:59", times.get(3));
        // Route 97 gives the service nothing to estimate, so the estimates stay empty after the
        // error.
        assertTrue(schedule.getEstimateWithRunNumber().isEmpty());
    }

    private static String run(int number, int days, String first, String last) {
        // Each run has a time at stop 9801 and a later one at 9802.
        return "<Run number=\"" + number + "\"><RunId>R" + number + "</RunId><DaysOfWeek>" + days + "</DaysOfWeek>"
                + "<StopTime><RouteStopId>9801</RouteStopId><ScheduledOrPredictedTime>" + first + "</ScheduledOrPredictedTime></StopTime>"
                + "<StopTime><RouteStopId>9802</RouteStopId><ScheduledOrPredictedTime>" + last + "</ScheduledOrPredictedTime></StopTime></Run>";
    }

    private static void cache(String routeId) throws Exception {
        File file = new File(IoUtil.getCacheDir(), "routes/" + routeId + ".xml");
        // Replacing >98 renames every id that starts with 98, so for route 97 the route stop ids
        // become 9701 and 9702.
        Files.write(file.toPath(), ROUTE.replace(">98", ">" + routeId).getBytes(StandardCharsets.UTF_8));
    }

    private static Calendar day(int year, int month, int day) {
        // Sets midnight in Asia/Taipei on the given day; month takes Calendar's zero-based
        // constants.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        calendar.set(year, month, day, 0, 0, 0);
        return calendar;
    }
}
