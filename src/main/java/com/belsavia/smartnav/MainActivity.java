package com.belsavia.smartnav;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.belsavia.smartnav.fragments.MapFragment;
import com.belsavia.smartnav.fragments.ScheduleFragment;
import com.belsavia.smartnav.fragments.UserCustomFragment;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.widgets.GpsMod;

/**
 * The start: holds the trip planner, the route schedule and the map, one shown at a time and
 * switched by the action bar's tabs.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {
    private static final int MENU_SETTINGS = 1;
    private static final int[] TAB_TITLES = { R.string.tab_planner, R.string.tab_schedule, R.string.tab_map };

    private Fragment[] mScreens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any screen is built: the screens and the map's tile provider read them.
        SmartNav.setMainActivity(this);
        SmartNav.setSharedPrefs(PreferenceManager.getDefaultSharedPreferences(this));

        // Queued ahead of the planner's route request, which looks each route's name up.
        BusUtil.getInstance().getRouteNames();

        // The planner comes first: the schedule and the route provider read it. When the system
        // recreates the activity it restores the screens, which are then found by tag, not added.
        mScreens = new Fragment[] { new UserCustomFragment(), new ScheduleFragment(), new MapFragment() };
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mScreens.length; i++) {
            if (savedInstanceState == null)
                transaction.add(android.R.id.content, mScreens[i], "screen" + i);
            else
                mScreens[i] = getSupportFragmentManager().findFragmentByTag("screen" + i);
        }
        transaction.hide(mScreens[1]).hide(mScreens[2]).commit();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        for (int title : TAB_TITLES)
            actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));

        GpsMod.getInstance().requestLocationUpdates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
        transaction.show(mScreens[tab.getPosition()]);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        transaction.hide(mScreens[tab.getPosition()]);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
    }
}
