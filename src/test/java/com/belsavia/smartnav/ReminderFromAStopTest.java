/*
 * Walks the reminder flow from the stops list: pick tomorrow, open the fourth stop's dialog,
 * choose the second time offered, change the early minutes from 5 to 10, and confirm. The result
 * is checked on the intent that starts AlarmManagerService, whose extras must carry the route,
 * stop, chosen time, minutes and date.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belsavia.smartnav.service.AlarmManagerService;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stop dialog's reminder button, through the choices and minutes dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ReminderFromAStopTest {
    @Test
    public void remindsOfTheChosenTimeAtTheStop() {
        MainActivity activity = AppHost.launch();
        // Tomorrow is taken in Asia/Taipei, so the date does not depend on the JVM's default zone.
        LocalDate tomorrow = LocalDate.now(ZoneId.of("Asia/Taipei")).plusDays(1);
        AppHost.pickDate(activity, tomorrow);
        AppHost.runUntil("tomorrow's stops", () -> "3 Main Gate".equals(AppHost.<Spinner>find(activity, R.id.StopSpinner).getSelectedItem()));
        // Navigation item 1 shows the stops list.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        ListView stops = AppHost.find(activity, R.id.stopsList);
        AppHost.runUntil("the stops listed", () -> stops.getChildCount() == 6);
        // Position 3 is zero-based, so this is the fourth stop, which the extras below report as
        // StopOrder 4 and Dormitory.
        stops.performItemClick(stops.getChildAt(3), 3, stops.getItemIdAtPosition(3));
        AppHost.runUntil("the Dormitory's dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.DialogTitle).isShown());

        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set reminder", stop.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each new dialog is told apart from the one before by identity, since the latest dialog
        // only changes once a new one is shown.
        AppHost.runUntil("the choices", () -> ShadowAlertDialog.getLatestAlertDialog() != stop);
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListView times = choices.getListView();
        assertEquals(48, times.getCount());
        assertEquals("00:21", times.getItemAtPosition(0));
        // Item 1 is the second time in the list; the service request must carry it as 00:51.
        shadowOf(times).performItemClick(1);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil("the minutes", () -> ShadowAlertDialog.getLatestAlertDialog() != choices);

        AlertDialog minutes = ShadowAlertDialog.getLatestAlertDialog();
        // The minutes dialog's view is the EditText itself, prefilled with 5.
        EditText early = (EditText) shadowOf(minutes).getView();
        assertEquals("5", early.getText().toString());
        early.setText("10");
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil("the reminder", () -> shadowOf(activity.getApplication()).peekNextStartedService() != null);

        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AlarmManagerService.class.getName(), request.getComponent().getClassName());
        assertEquals("11", request.getStringExtra("RouteId"));
        assertEquals("4", request.getStringExtra("StopOrder"));
        assertEquals("Dormitory", request.getStringExtra("StopName"));
        assertEquals("00:51", request.getStringExtra("ScheduleTime"));
        assertEquals("10", request.getStringExtra("EarlyMins"));
        // The date is sent in ISO year-month-day form, matching LocalDate.toString.
        assertEquals(tomorrow.toString(), request.getStringExtra("Calendar"));
    }
}
