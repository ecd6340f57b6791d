package com.belsavia.smartnav;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the app launched as a user would, with the stub services, printing what
 * the trip planner shows and saving screenshots of it and of the map under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = AppHost.launch();
        System.out.println("Date:   " + AppHost.<TextView>find(activity, R.id.user_custom_date_text).getText());
        System.out.println("Routes: " + AppHost.items(AppHost.find(activity, R.id.RouteSpinner)));
        System.out.println("Stops:  " + AppHost.items(AppHost.find(activity, R.id.StopSpinner)));
        System.out.println("Times:  " + AppHost.items(AppHost.find(activity, R.id.ScheduleSpinner)));
        AppHost.save(AppHost.draw(activity.getWindow().getDecorView()), new File("target/screens/planner.png"));

        activity.getSupportActionBar().setSelectedNavigationItem(2);
        TextView route = AppHost.find(activity, R.id.text_selected_route);
        AppHost.runUntil("the route on the map", () -> route.getText().length() > 0);
        AppHost.runUntil("the map's tiles", AppHost::tilesShown);
        System.out.println("Map:    " + route.getText());
        AppHost.save(AppHost.mapFrame(), new File("target/screens/map.png"));
        AppHost.save(AppHost.draw(activity.getWindow().getDecorView()), new File("target/screens/map_screen.png"));
    }
}
