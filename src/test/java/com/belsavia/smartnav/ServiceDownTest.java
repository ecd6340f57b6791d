/*
 * Requests route 11 while the service is down and checks that no route file is cached and nothing
 * is plotted. It then requests the route again after the service is back. Both callbacks are then
 * plotted, first before second, so the callback left waiting by the failed request still receives
 * the route.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.IoUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route request while the bus service does not answer: nothing is cached, and the next request works. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDownTest {
    /**
     * Names of the callbacks whose plotRoute ran, in call order.
     */
    private final List<String> mPlotted = new ArrayList<>();

    @Test
    public void aRouteRequestWithoutAnAnswerCachesNothingAndTheNextOneGetsTheRoute() throws Exception {
        AppHost.startHost();
        AppHost.servicesDown();
        BusUtil buses = BusUtil.getInstance();
        buses.setSelectedRouteId("11");
        buses.GetRoute(new Plot("first"));
        AppHost.runUntilTasksDone("the request");
        assertFalse(new File(IoUtil.getCacheDir(), "routes/11.xml").exists());
        assertEquals(List.of(), mPlotted);

        AppHost.servicesUp();
        buses.GetRoute(new Plot("second"));
        AppHost.runUntil("the route", () -> mPlotted.contains("second"));
        assertEquals(List.of("first", "second"), mPlotted);
    }

    private class Plot implements BusUtil.GetRouteCBFunction {
        private final String mName;

        Plot(String name) {
            mName = name;
        }

        @Override
        public void setSchedule(InputStream instream) {
        }

        @Override
        public void plotRoute(InputStream instream) {
            // Additions lock the list, so callbacks arriving on more than one thread do not
            // overlap.
            synchronized (mPlotted) {
                mPlotted.add(mName);
            }
        }
    }
}
