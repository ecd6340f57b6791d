/*
 * Drives the planner's reminder from the confirm button through AlarmManagerService to the alarms,
 * the notification and the reminder dialog, then checks that a refresh with the services down
 * leaves the alarm as it was. The first test keeps one chain of state: the intent the planner
 * starts the service with is reused to build the service twice, and the alarm and notification
 * managers' shadows are read between steps. The second test starts the service on its own with
 * hand-made extras, behind a proxy port where nothing listens.
 */
package com.belsavia.smartnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsavia.smartnav.service.AlarmManagerService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The planner's reminder, its alarms and notification, and the reminder at the alarm. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalReminderTest {
    /**
     * Dates and expected trigger times are worked out in this zone, the one the second test passes
     * as TimeZoneId, so the checks agree whatever zone the JVM runs in.
     */
    private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");

    @Test
    public void setsAlarmsAndNotificationRemindsAtTheAlarmAndCancelsFromTheNotification() {
        MainActivity activity = AppHost.launch();
        // Tomorrow in the same zone that epochMillis uses, so the picked day and the expected
        // alarm days are the same day.
        LocalDate tomorrow = LocalDate.now(TAIPEI).plusDays(1);
        AppHost.pickDate(activity, tomorrow);
        Spinner stops = AppHost.find(activity, R.id.StopSpinner);
        Spinner times = AppHost.find(activity, R.id.ScheduleSpinner);
        // The planner has to settle on stop order 3 and the 00:14 time before confirming, because
        // the extras checked below come from these selections.
        AppHost.runUntil("tomorrow's times at the Main Gate",
                () -> "3 Main Gate".equals(stops.getSelectedItem()) && "00:14".equals(times.getSelectedItem()));

        EditText minutes = AppHost.find(activity, R.id.user_input_text);
        minutes.setText("5");
        AppHost.find(activity, R.id.user_custom_confirmbtn).performClick();
        // getNextStartedService takes the intent off the started list, so the null check at the
        // end only sees what that later click starts.
        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AlarmManagerService.class.getName(), request.getComponent().getClassName());
        assertEquals("11", request.getStringExtra("RouteId"));
        assertEquals("3", request.getStringExtra("StopOrder"));
        assertEquals("00:14", request.getStringExtra("ScheduleTime"));
        assertEquals(tomorrow.toString(), request.getStringExtra("Calendar"));

        // The service is built from the planner's own intent, so it reads the same extras; startId
        // 1 is the first start.
        AlarmManagerService service = Robolectric.buildService(AlarmManagerService.class, request).create().startCommand(0, 1).get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Two alarms: the alert at 00:09 (00:14 minus the 5 early minutes) and one at 00:12, two
        // minutes before the bus, in that order.
        assertEquals(2, scheduled.size());
        assertEquals(epochMillis(tomorrow, 0, 9), scheduled.get(0).getTriggerAtMs());
        assertEquals(epochMillis(tomorrow, 0, 12), scheduled.get(1).getTriggerAtMs());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Campus Loop:Main Gate", shadowOf(notification).getContentTitle());
        // The text is the alert's month and day, each zero-padded to two digits, then its time
        // 00:09.
        assertEquals(String.format("%02d-%02d 00:09", tomorrow.getMonthValue(), tomorrow.getDayOfMonth()),
                shadowOf(notification).getContentText());

        // The device's default alarm sound, which the reminder plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Firing sends the alarm's pending intent; the dialog comes through the main looper, so
        // the test runs it until the dialog appears.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        AppHost.runUntil("the reminder", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your bus is coming soon.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The notification is gone once the reminder shows.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The service waits for the two-minute alarm, which ends it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Firing the 00:12 alarm is what ends the service, which stopSelf shows.
        shadowOf(alarms).fireAlarm(scheduled.get(1));
        AppHost.runUntil("the service stopped", () -> shadowOf(service).isStoppedBySelf());

        // Tapping the notification of a new reminder cancels its alarms.
        Robolectric.buildService(AlarmManagerService.class, request).create().startCommand(0, 2);
        // A second start with startId 2 from the same intent schedules the two alarms again and
        // posts a fresh notification.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Notification second = shadowOf(notifications).getAllNotifications().get(0);
        try {
            // send() stands in for a tap; its checked exception is rethrown as an AssertionError
            // so the test fails on it.
            second.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The cancel is not done before send() returns, so the test runs the app until the
        // scheduled list is empty.
        AppHost.runUntil("the alarms cancelled", () -> shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Without early minutes nothing is set.
        minutes.setText("");
        AppHost.find(activity, R.id.user_custom_confirmbtn).performClick();
        // With no early minutes the click starts no service at all.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void aRefreshWithoutAnAnswerKeepsTheAlarms() throws Exception {
        // startHost comes first so the stub server exists; servicesDown then points only the proxy
        // port at a closed socket.
        AppHost.startHost();
        AppHost.servicesDown();
        try {
            // A bus 20 minutes away, 5 minutes early: the alert stays put when the next ETA does not come.
            Context context = RuntimeEnvironment.getApplication();
            // EstimateTime 20 with EarlyMins 5 puts the alert 15 minutes ahead of the time the
            // service starts.
            Intent request = new Intent(context, AlarmManagerService.class).putExtra("TimeZoneId", "Asia/Taipei").putExtra("EarlyMins", "5")
                    .putExtra("EstimateTime", 20).putExtra("RunNumberId", 1).putExtra("Calendar", LocalDate.now(TAIPEI).toString());
            Robolectric.buildService(AlarmManagerService.class, request).create().startCommand(0, 1);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alert's trigger time before the refresh, kept to compare with the one after it.
            long alert = shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs();

            // The refresh 15 seconds on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // Waits until the refresh's task has run, since tasks run one after another, and then
            // runs its posted work on the main looper.
            AppHost.runUntilTasksDone("the refresh");
            // The fetch got no answer, so the alert must keep its earlier time.
            assertEquals(alert, shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs());
        } finally {
            // The proxy is a JVM-wide property and the stubs start once per JVM, so later tests
            // would reach the dead port without this.
            AppHost.servicesUp();
        }
    }

    private static long epochMillis(LocalDate date, int hour, int minute) {
        // Reads the date and time as local time in the zone and converts it to epoch milliseconds,
        // the unit ShadowAlarmManager reports triggers in.
        return date.atTime(hour, minute).atZone(TAIPEI).toInstant().toEpochMilli();
    }
}
