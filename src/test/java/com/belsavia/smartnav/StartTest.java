/*
 * Launches the app once and checks what starting set up: the cache folders, the work thread, the
 * crash handler, a GPS request and the route list. It then switches tabs, checking that each
 * switch hides the screen left behind. After that it opens Settings from the menu and recreates
 * the activity to count its fragments. Later steps rely on state left by earlier ones, such as the
 * tab set to 0 before the recreate.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsavia.smartnav.utils.IoUtil;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The app starts with its planner filled from the services, and its screens switch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithThePlannerAndSwitchesScreens() {
        MainActivity activity = AppHost.launch();

        for (String folder : new String[] { "crashes", "routes", "images", "buses", "tiles" })
            assertTrue(folder, new File(IoUtil.getCacheDir(), folder).isDirectory());
        assertEquals("SmartNav HandlerThread", SmartNav.getWorkHandler().getLooper().getThread().getName());
        assertEquals("CrashHandler", Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The shadowed manager records each request by provider; a non-empty list means the app
        // asked for GPS updates during launch.
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        List<String> routes = AppHost.items(AppHost.<Spinner>find(activity, R.id.RouteSpinner));
        assertEquals(3, routes.size());
        // Three entries match the three StubData routes; 00:00 and 00:30 are the first starts of
        // Campus Loop's runs, which begin at minute 0 and repeat every 30 minutes.
        assertTrue(routes.get(0), routes.get(0).startsWith("00:00, 00:30,") && routes.get(0).contains("departs Campus Loop"));

        ActionBar tabs = activity.getSupportActionBar();
        tabs.setSelectedNavigationItem(1);
        // Six rows is the number of Campus Loop's stops in StubData.
        AppHost.runUntil("the schedule", () -> AppHost.<ListView>find(activity, R.id.stopsList).getCount() == 6);
        assertTrue(SmartNav.getUserCustomFragment().isHidden());
        tabs.setSelectedNavigationItem(2);
        TextView route = AppHost.find(activity, R.id.text_selected_route);
        AppHost.runUntil("the map's route", () -> route.getText().toString().equals("route: Campus Loop"));
        assertTrue(SmartNav.getScheduleFragment().isHidden());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        // The shadow records the intent instead of launching the activity, so the test reads it
        // back.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        // Recreated, as on a rotation, it keeps one of each screen and of the map's overlays.
        tabs.setSelectedNavigationItem(0);
        activity.recreate();
        // The check compares against the old instance, so it holds once a new MainActivity has
        // been stored.
        AppHost.runUntil("the activity recreated", () -> SmartNav.getMainActivity() != activity);
        List<String> fragments = new ArrayList<>();
        for (Fragment fragment : ((MainActivity) SmartNav.getMainActivity()).getSupportFragmentManager().getFragments())
            fragments.add(fragment.getClass().getSimpleName());
        // Sorting makes the check ignore the manager's order, while a fragment added twice would
        // still show as a repeated name.
        Collections.sort(fragments);
        assertEquals(List.of("ButtonFragment", "MapFragment", "ScheduleFragment", "TextFragment", "UserCustomFragment"), fragments);
        // The planner that was destroyed runs its minute timer no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }
}
