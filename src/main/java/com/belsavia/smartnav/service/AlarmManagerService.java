/*
 * Schedules a stop reminder for one bus run. On start it reads route, stop, run and timing extras,
 * sets an AlarmManager alarm some minutes before the bus is due and a second alarm two minutes
 * before arrival, then posts a notification showing the alert time. While it waits, it fetches
 * live arrival estimates on a background task and rebuilds the alarms and notification on the main
 * thread. When no estimate exists it falls back to the timetable time. A receiver registered in
 * onStartCommand handles the alarm broadcasts and the notification's tap or dismiss broadcasts,
 * and accepts only those carrying this instance's random token. An alarm rings, vibrates and shows
 * a dialog, while a notification tap or dismiss cancels the alarms; either one ends the refresh
 * loop and leads to stopSelf, whose onDestroy unregisters the receiver.
 */
package com.belsavia.smartnav.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;

import com.belsavia.smartnav.utils.IoUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManagerService extends Service{

	/**
	 * Used through toString as the broadcast action strings, so the receiver filter, the
	 * PendingIntents and the switch in onReceive all agree on the two names.
	 */
	private enum ACTION_TYPE {
		PHAROS_NOTIFICATION, PHAROS_ALARM
	}

	/**
	 * Endpoint that GetRouteStopEtasJson posts a JSON body of route id and stop order to; the
	 * reply carries arrival estimates per run.
	 */
	private static final String GetRouteStopEtas = "http://203.0.113.10/TransitBus/Services/BusSrv.asmx/GetRouteStopEtasJson";

	/**
	 * Extras put on this service's own broadcasts: the token checked in onReceive, and a flag that
	 * marks the alarm set for two minutes before arrival.
	 */
	private static final String EXTRA_ALARM_TOKEN = "AlarmToken";
	private static final String EXTRA_TWO_MIN_ALARM = "TwoMinAlarm";

	// identifies broadcasts that come from this service's own pending intents
	private final String mAlarmToken = Long.toString(new SecureRandom().nextLong());
	
	private Context mContext;
	private Notification mNotification;
	private NotificationManager mNotificationManager;

	/**
	 * Created in onCreate and registered in onStartCommand, so onDestroy can unregister it.
	 */
	private AlarmNotifyServiceReveiver mReceiver;

	private boolean mIsRunningRoute;
	private String mRouteName;
	private String mStopName;
	/**
	 * Minutes before arrival at which the first alarm goes off; Integer.MAX_VALUE when the extra
	 * is missing or not a number, since Integer.parseInt throws NumberFormatException for null and
	 * for non-numeric text.
	 */
	private int mEarlyMins;
	private String mStopOrder;
	/**
	 * Timetable time as "hour:minute", read only while mEstimateTimes is -1; an empty string makes
	 * the alarm fire at once.
	 */
	private String mScheduleTimeInfo;
	private String mRunId;
	private String mRouteId;
	/**
	 * The two alarms share one action, so these distinct request codes keep their PendingIntents
	 * apart; rescheduling with the same code and FLAG_UPDATE_CURRENT replaces the earlier alarm
	 * rather than adding a second one. The notification code doubles as its notify id.
	 */
	private int mTwoMinAlarmRequestId = 2;
	private int mAlarmRequestId = 1;
	private int mNotificationRequestId = 0;
	/**
	 * Minutes to arrival from the start extra or the last successful fetch; -1 means none, which
	 * sends setAlarm down the timetable path.
	 */
	private int mEstimateTimes;
	private boolean mTwoMinAlarmSet = false;

	
	/**
	 * The fetch in flight, kept so onDestroy and onReceive can cancel it; a cancelled AsyncTask
	 * does not run onPostExecute, so it cannot re-arm the alarms afterwards.
	 */
	private GetRouteStopEtasJson mGetEstimateArrivalTime = null;

	/**
	 * Held so the dialog's OK button can stop the sound that showAlarmReminder started.
	 */
	private Ringtone mRingtone = null;
	
	private String mNotifyMsg = null;
	/**
	 * Matched against each run's "RunNumber" in the ETA reply.
	 */
	private int mRunNumberId = -1;
	/**
	 * Service date parsed from the "Calendar" extra; setAlarm works on clones, so this value
	 * itself is not moved.
	 */
	private Calendar mCalendar = null;
	private String mTimeZoneId = null;
	
	
	private Handler mUpdateEstimateArrivalTimeHandler = new Handler();
	/**
	 * One step of the refresh loop: setAlarm and onPostExecute post it again, so each fetch
	 * schedules the next until onReceive or onDestroy removes it.
	 */
	private Runnable mTimerRun = new Runnable() {

			@Override
			public void run() {
				// Drops any other queued copy of this runnable, so one run does not leave a second
				// fetch waiting in the queue.
				mUpdateEstimateArrivalTimeHandler.removeCallbacks(this);
				mGetEstimateArrivalTime = new GetRouteStopEtasJson();
				mGetEstimateArrivalTime.execute();
				
			}
		};
	
	
	public void onCreate() {
		mReceiver = new AlarmNotifyServiceReveiver();
		super.onCreate();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both actions go to one receiver, which tells them apart by action name.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_TYPE.PHAROS_NOTIFICATION.toString());
		intentFilter.addAction(ACTION_TYPE.PHAROS_ALARM.toString());
		registerReceiver(mReceiver, intentFilter);

		mContext = getApplicationContext();
		mIsRunningRoute = intent.getBooleanExtra("IsRunningRoute", false);
		mStopOrder = intent.getStringExtra("StopOrder");
		mRouteName = intent.getStringExtra("RouteName");
		mStopName = intent.getStringExtra("StopName");
		String strEarlyMing = intent.getStringExtra("EarlyMins");
		try {
			mEarlyMins = Integer.parseInt(strEarlyMing);
		} catch (NumberFormatException e) {
			mEarlyMins = Integer.MAX_VALUE;
		}
		mScheduleTimeInfo = intent.getStringExtra("ScheduleTime");
		mRunId = intent.getStringExtra("RunId");
		mEstimateTimes = intent.getIntExtra("EstimateTime", -1);
		mRouteId = intent.getStringExtra("RouteId");
		mNotifyMsg = intent.getStringExtra("NotifyMsg");
		mRunNumberId = intent.getIntExtra("RunNumberId", -1);
		mTimeZoneId = intent.getStringExtra("TimeZoneId");
		  // The date extra is read as "yyyy-MM-dd" in the trip's time zone; if parsing fails,
		  // mCalendar keeps the current time from getInstance.
		  SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		  df.setTimeZone(java.util.TimeZone.getTimeZone(mTimeZoneId));
		  String calendarInfo = intent.getStringExtra("Calendar");
		  mCalendar = Calendar.getInstance(); 
		  try {
		   mCalendar.setTime(df.parse(calendarInfo));
		  
		  } catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		
		SetOneTimeTimer(mContext, mIsRunningRoute, mStopOrder, mRouteName,
				mStopName, intent.getStringExtra("EarlyMins"));
		super.onStartCommand(intent, 1, startId);
		// Asks the system to restart the service with the same intent if it is killed, so the
		// extras above are read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		// Cancelling here keeps a late onPostExecute from arming alarms after the service is gone.
		if (mGetEstimateArrivalTime != null) {
			mGetEstimateArrivalTime.cancel(true);
			mGetEstimateArrivalTime = null;
		}
		
		mUpdateEstimateArrivalTimeHandler.removeCallbacks(mTimerRun);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
	public void CancelAlarm(Context context) {

		// Built as setAlarm builds them, so that they match the alarm and the two-minute alarm.
		Intent intent = new Intent(ACTION_TYPE.PHAROS_ALARM.toString());
		// The token and two-minute extras can be left off because PendingIntent matching compares
		// the action and request code, not extras.
		PendingIntent sender = PendingIntent
				.getBroadcast(context, mAlarmRequestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(ALARM_SERVICE);

		alarmManager.cancel(sender);
		alarmManager.cancel(PendingIntent.getBroadcast(context, mTwoMinAlarmRequestId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	}

	// Sets up the one-time alarm and shows the notification for it
	private void SetOneTimeTimer(Context context, boolean isRunningRoute,
			String stopOrder, String routeName, String stopName,
			String earlyMins) {

		// setAlarm returns null only for a malformed timetable time; then no notification is
		// posted.
		Calendar alarm = setAlarm();
		if (alarm != null) {
			showNotification(alarm);
		}

	}

	// Setting alarm manager
	private Calendar setAlarm() {
		// Computes the first alert time, arms the alarm for it and the two-minute alarm, posts the
		// next refresh, and returns the alert time. Example with an estimate of 10 minutes and
		// mEarlyMins 5: the alert is 10 − 5 = 5 minutes from now, and the two-minute alarm is 3
		// minutes after that, 8 minutes from now.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setTimeZone(java.util.TimeZone.getTimeZone(mTimeZoneId));
		
		AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(ACTION_TYPE.PHAROS_ALARM.toString());
		intent.putExtra(EXTRA_ALARM_TOKEN, mAlarmToken);
		PendingIntent pi = PendingIntent.getBroadcast(mContext, mAlarmRequestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar nowCal = Calendar.getInstance();
		// A copy of mCalendar unless replaced below, so the adds that follow leave the scheduled
		// date as it is for the next refresh.
		Calendar scheduleTime = (Calendar) mCalendar.clone();

		// For today the base is the current moment, so an estimate counts from now; for another
		// date the base is the parsed start of that day.
		if (df.format(nowCal.getTime()).equals(df.format(mCalendar.getTime()))) 
			scheduleTime = Calendar.getInstance();
		
		// Format used only for the log lines.
		SimpleDateFormat df1 = new SimpleDateFormat("MM-dd hh:mm:ss");	
		df1.setTimeZone(java.util.TimeZone.getTimeZone(mTimeZoneId));
		
		// set up alarm time and send to alarmmanager service
		if (mEstimateTimes != -1) { //if estimate arrival data is available
			// Under two minutes there is no room for a lead, so the alarm fires now and neither
			// the two-minute alarm nor another refresh is set.
			if (mEstimateTimes < 2) { // less than 2 mins to arrival at stop
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
				nowCal = Calendar.getInstance();
				return nowCal;
			}
			// When mEarlyMins exceeds the estimate, the alert time falls before now and the check
			// below fires the alarm at once.
			scheduleTime.add(Calendar.MINUTE, mEstimateTimes); // estimated arrival time
			Log.i("nav", "Bus Schedule Time : " + df1.format(scheduleTime.getTime()));
			scheduleTime.add(Calendar.MINUTE, -mEarlyMins); // alarm/notification start to early as
												// mEarlyMins before arrival
			Log.i("nav", "Setting Alert Time : " + df1.format(scheduleTime.getTime()));
			// see if '-mEarlyMins' are passed at current time. if so, just
			// set as start time to alarm.
			if (scheduleTime.before(nowCal))
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi); // immediatley
			else
				am.set(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(),
						pi);
			
			// refresh etas in 15 seconds
			mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, 15000);
		}
		
		else { // when estimated arrival time data couldn't be fetched
			
			// With no estimate and no timetable time, the alarm fires now and the method returns
			// before it sets the two-minute alarm or posts a refresh.
			if (mScheduleTimeInfo.equals("")) { // No arrival infomation from web
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
				nowCal = Calendar.getInstance();
				
				return nowCal;
			}

			// "08:30" splits into two parts; any other count logs and returns null, leaving
			// earlier alarms as they were and posting no refresh.
			String[] info = mScheduleTimeInfo.split(":");
			if (info.length != 2) {
				Log.e("nav", "String Time Format Error : " + mScheduleTimeInfo);
				return null;
			}
			scheduleTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(info[0])); // bus departure hour
			scheduleTime.set(Calendar.MINUTE, Integer.parseInt(info[1])); // bus departure minute
			scheduleTime.set(Calendar.SECOND, 0);
			Log.i("nav", "Bus Schedule Time : " + df1.format(scheduleTime.getTime()));
			scheduleTime.add(Calendar.MINUTE, -mEarlyMins); // alarm/notification start to early as
												// mEarlyMins before arrival
			am.set(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(), pi);
			Log.i("nav", "Setting Alert Time : " + df1.format(scheduleTime.getTime()));
			
			// refresh eta 3 minutes before the alert time
			long threeMins = 1000 * 60 * 3; //3 minute
			// Delay until three minutes before the alert. Example: timetable 08:30, mEarlyMins 10,
			// now 07:00 gives an alert at 08:20 and a delay of 80 − 3 = 77 minutes, so the next
			// fetch runs at 08:17.
			long calTimeInMillis = scheduleTime.getTimeInMillis() - nowCal.getTimeInMillis() - threeMins;
			
			
			// Negative delay polls every 15 seconds; over 10 minutes waits the whole delay; 5 to
			// under 10 minutes rechecks in one minute; exactly 10 minutes or under 5 polls in 15
			// seconds.
			if (calTimeInMillis < 0)
				mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, 15000);
			else if (calTimeInMillis > 600000)
				mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, calTimeInMillis);
			else if (calTimeInMillis < 600000 && calTimeInMillis >= 300000) //5 to 10 minutes
				mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, 1000*60);
			else				
				mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, 15000);
		}
		
		// Keeps the alert time for the return value before scheduleTime moves on to the two-minute
		// alarm.
		nowCal = (Calendar) scheduleTime.clone();
		
		// second alarm 2 minutes before arrival (departure) time
		Intent twoMinintent = new Intent(ACTION_TYPE.PHAROS_ALARM.toString());
		twoMinintent.putExtra(EXTRA_ALARM_TOKEN, mAlarmToken);
		twoMinintent.putExtra(EXTRA_TWO_MIN_ALARM, true);
		PendingIntent twoMinpi = PendingIntent.getBroadcast(mContext, mTwoMinAlarmRequestId, twoMinintent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Adding mEarlyMins − 2 to the alert time lands two minutes before arrival: an alert at
		// 08:20 with mEarlyMins 10 gives 08:28 for a bus at 08:30.
		scheduleTime.add(Calendar.MINUTE, mEarlyMins-2);		
		Log.i("nav", "Setting TwoMins Alert : " + df1.format(scheduleTime.getTime()));
		am.set(AlarmManager.RTC_WAKEUP, scheduleTime.getTimeInMillis(), twoMinpi);
		// Tells onReceive to keep the service running after the first alarm and wait for this one.
		mTwoMinAlarmSet = true;
		return nowCal;
	}

	/**
	 * Posts, or replaces under the same id, a notification with route and stop as title and the
	 * alert time in the trip's time zone as text. Tap and dismiss both send the token broadcast,
	 * which onReceive turns into cancelling the alarms.
	 */
	private void showNotification(Calendar schedule) {
		SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm");
		df.setTimeZone(java.util.TimeZone.getTimeZone(mTimeZoneId));
		
		String info = df.format(schedule.getTime());		
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent intent = new Intent(ACTION_TYPE.PHAROS_NOTIFICATION.toString());
		intent.putExtra(EXTRA_ALARM_TOKEN, mAlarmToken);
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext,
				mNotificationRequestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Only the first post after start carries the notification sound; later refreshes replace
		// it silently.
		boolean bSetSound = true;
		if (mNotification != null)
			bSetSound = false;

		// Build notification
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)

			mNotification = new NotificationCompat.Builder(mContext)
					.setContentTitle(mRouteName + ":" + mStopName)
					.setContentText(info)
					.setSmallIcon(android.R.drawable.ic_popup_reminder)
					.setContentIntent(pIntent).setDeleteIntent(pIntent).setAutoCancel(true)
					.build();
		else
			mNotification = new Notification.Builder(mContext)
					.setContentTitle(mRouteName + ":" + mStopName)
					.setContentText(info)
					.setSmallIcon(android.R.drawable.ic_popup_reminder)
					.setContentIntent(pIntent).setDeleteIntent(pIntent).setAutoCancel(true)
					.build();

		if (bSetSound) {
			mNotification.sound = soundUri;
		}

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(mNotificationRequestId, mNotification);
	}

	private void showAlarmReminder(Context context, Intent intent) {
		final PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// The partial wake lock covers only starting the vibration and is released right after
		// vibrate returns.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"PharosAlarm");
		wl.acquire();

		final Vibrator vib = (Vibrator) getApplication().getSystemService(
				Service.VIBRATOR_SERVICE);
		// Alternating off and on durations in milliseconds: three 500 ms pulses, each after a 100
		// ms pause; -1 plays the pattern once.
		long[] vibratePattern = { 100, 500, 100, 500, 100, 500 };
		vib.vibrate(vibratePattern, -1);
		wl.release();

		Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mRingtone = RingtoneManager.getRingtone(context, notification);
		mRingtone.play();

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("Alert");
		dialog.setIcon(android.R.drawable.ic_popup_reminder);
		dialog.setMessage(mNotifyMsg);
		dialog.setPositiveButton(getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mRingtone.stop();
						vib.cancel();
					}
				});
		AlertDialog alert = dialog.create();
		// shown from a service, so it needs a system alert window
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}

	/**
	 * Runs on the main thread, as the refresh handler does, and handles only the broadcasts from
	 * this service's own PendingIntents.
	 */
	public class AlarmNotifyServiceReveiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("nav", "Receive Notify Click or Dismiss");
			
			// A broadcast without this instance's token, or with null from getStringExtra, fails
			// the equals and is ignored.
			if (!mAlarmToken.equals(intent.getStringExtra(EXTRA_ALARM_TOKEN))) {
				return;
			}
			
			String action = intent.getAction();

			// The filter admits only the two enum names, so valueOf finds a constant for any
			// action that arrives here.
			switch (ACTION_TYPE.valueOf(action)) {
				case PHAROS_NOTIFICATION: // DISMISS and CLICK
					Log.i("nav", "Delete Notification and Cancel Alarms");
					AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
					Intent canceltintent = new Intent(ACTION_TYPE.PHAROS_ALARM.toString());
					PendingIntent pi = PendingIntent.getBroadcast(context,
							mAlarmRequestId, canceltintent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Tap or dismiss cancels both alarms, matched by action and request code as in
					// CancelAlarm.
					am.cancel(pi);
					Intent twoMinintent = new Intent(ACTION_TYPE.PHAROS_ALARM.toString());
					PendingIntent twoMinpi = PendingIntent.getBroadcast(context,
							mTwoMinAlarmRequestId, twoMinintent, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(twoMinpi);	
					break;

				case PHAROS_ALARM: // alarm time reached, show the reminder
					Log.i("nav", "Alarming Notification");
	
					//cancel notification from notification manager and display dialog
					NotificationManager notificationManager = 
				      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(mNotificationRequestId);
					
					showAlarmReminder(context, intent);
					
					break;
				default:
					break;
			}
			
			// Either action ends the flow: any pending fetch and timer are dropped and the service
			// stops, except that after the alarm at the alert time it waits for the two-minute
			// alarm, if one is set.
			if (mGetEstimateArrivalTime != null) {
				mGetEstimateArrivalTime.cancel(true);
				mGetEstimateArrivalTime = null;
			}
			
			mUpdateEstimateArrivalTimeHandler.removeCallbacks(mTimerRun);
			if (ACTION_TYPE.PHAROS_ALARM.toString().equals(action) && mTwoMinAlarmSet
					&& !intent.getBooleanExtra(EXTRA_TWO_MIN_ALARM, false))
				return;
			// stopSelf leads to onDestroy, which unregisters this receiver.
			stopSelf();
			

		}

	}
	
	/**
	 * One refresh: posts route and stop to the ETA endpoint off the main thread, stores the
	 * matching run's minutes in mEstimateTimes, then re-arms the alarms in onPostExecute.
	 * mTimerRun makes a new instance for every run.
	 */
	private class GetRouteStopEtasJson extends AsyncTask<Void, Void, Void> {

		// Set when this fetch gave ETA data.
		private boolean mFetched = false;

		@Override
		protected Void doInBackground(Void... o) {
			
			HttpClient httpclient = IoUtil.newHttpClient();
	        HttpPost httppost = new HttpPost(GetRouteStopEtas);	        
	        httppost.setHeader("Content-Type", "application/json;charset=utf-8");
	        
	        try {

	            // Request body of the form {"routeId": ..., "stopOrder": ...}, sent as UTF-8 JSON.
	            JSONObject jsonParam = new JSONObject();
	            jsonParam.put("routeId", mRouteId);
	            jsonParam.put("stopOrder", mStopOrder);
	                                
				HttpEntity bodyEntity = new StringEntity(jsonParam.toString(), "utf8");				
	            httppost.setEntity(bodyEntity);
	            
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity resEntity = response.getEntity();
	            
	            // The whole reply body is read into a string before parsing.
	            ParseJsonData(EntityUtils.toString(resEntity));
	            
	        } catch (ClientProtocolException e) {
	        	Log.e("nav", String.valueOf(e.getMessage()));
	        	e.printStackTrace();  
	        } catch (IOException e) {
	        	Log.e("nav", String.valueOf(e.getMessage()));
	        	e.printStackTrace();
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
			// On any failure mEstimateTimes keeps its previous value, and onPostExecute leaves the
			// alarms set from it.
			return null;
		}

		@Override
		protected void onPostExecute(Void o) {
			// Runs on the main thread, so the alarms and notification are rebuilt with the new
			// ETA. An ETA from an earlier fetch is not counted again from now: without a new one,
			// the alarms set from it stay and the fetch is tried again in 15 seconds.
			if (!mFetched && mEstimateTimes != -1) {
				mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, 15000);
				return;
			}
			Calendar alarm = setAlarm();
			if (alarm != null) 
				showNotification(alarm);
		}  
		
		/**
		 * Expects a reply like
		 * {"d":{"Err":{"Code":..,"Message":..},"Runs":[{"RunNumber":..,"EtaInMinutes":..}]}}; a
		 * missing key throws JSONException, which is printed and leaves mFetched false.
		 */
		private void ParseJsonData(String jsonString) {
			JSONObject jsonobj;
			JSONObject error;
			try {
				jsonobj = new JSONObject(jsonString);
				
				JSONObject data = jsonobj.getJSONObject("d");
				
				error = data.getJSONObject("Err");
				
				if (error.getInt("Code") == 0) {
			
					mFetched = true;
					// Reset before the search, so a successful reply without this run sends
					// setAlarm to the timetable path instead of reusing an old estimate.
					mEstimateTimes = -1;
					JSONArray rundData = data.getJSONArray("Runs");
			        for (int i=0; i < rundData.length(); i++) {
			        	JSONObject runItem = rundData.getJSONObject(i);
			        	if (runItem.getInt("RunNumber") == mRunNumberId) {
			        		mEstimateTimes = runItem.getInt("EtaInMinutes");
			        		break;
			        	}
			        }
				
				} else {
					// A non-zero code leaves mFetched false, so onPostExecute keeps the previous
					// estimate or rebuilds from the timetable.
					Log.e("nav", "Error Message : " + error.getString("Message"));
					Log.e("nav", "Error Code : " + error.getString("Code"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			
		}
	}

}
