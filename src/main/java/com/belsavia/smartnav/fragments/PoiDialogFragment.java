/*
 * Shows a detail dialog for one map point, either a GPS-tracked bus or a bus stop, chosen by the
 * PoiCategory argument. onCreateDialog inflates a hidden view, and onStart fills it. Bus entries
 * are read from BusUtil's icon map. Stop entries take their route-stop id, stop id, name and photo
 * URL from the ScheduleUtil singleton, then run LoadImage and setScheduleText; if that data is not
 * ready, the fragment hands itself to LoadSchedule and OnUpdateEstimateTimes repeats the same
 * steps. For stops, the reminder button opens a choice of upcoming estimates and schedule times,
 * then an early-minutes prompt, and finally starts AlarmManagerService with the chosen values.
 */
package com.belsavia.smartnav.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.icons.BusGpsIcon;
import com.belsavia.smartnav.icons.Icon;
import com.belsavia.smartnav.service.AlarmManagerService;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.ScheduleUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements MainConstants so argument keys and TimeZoneId can be used unqualified, and the
 * schedule callback interface so it can pass itself to ScheduleUtil.LoadSchedule.
 */
public class PoiDialogFragment extends DialogFragment implements MainConstants,ScheduleUtil.GetScheduleCBFunction{
	/**
	 * Root of the inflated poi_detail layout, set in onCreateDialog; every findViewById call and
	 * the Context for the nested dialogs go through it.
	 */
	private View mDialog = null;
	private String mStopName = null;
	/**
	 * One-based stop order kept as a string; each ScheduleUtil index lookup subtracts 1, so "3"
	 * reads index 2, and a non-numeric value makes the Integer parsing throw
	 * NumberFormatException.
	 */
	private String mStopOrder = null;
	private String mStopId = null;
	private String mRouteStopId = null;
	private int mPoiCategory;
	/**
	 * Starting value only; onStart and OnUpdateEstimateTimes overwrite it from ScheduleUtil before
	 * LoadImage can hand it to the downloader.
	 */
	private String mPhotoURL = "http://www.cloud.example/files/stopPhotos/NDHUJiHsian.png";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mDialog = getActivity().getLayoutInflater().inflate(R.layout.poi_detail, null);
        builder.setView(mDialog);
        // Only bus-stop dialogs get the reminder button; bus GPS dialogs close only through the
        // image button.
        if (getArguments().getInt(PoiCategory) == POI_BUS_STOP)
            builder.setPositiveButton(R.string.ui_setting_reminder, monSetTimerButtonClick);
        ImageButton closeBtn = (ImageButton)mDialog.findViewById(R.id.Dialog_CloseBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PoiDialogFragment.this.dismiss();
			}
		});
    	
		// Kept hidden until onStart or OnUpdateEstimateTimes has filled the texts, so the empty
		// layout is never shown.
		mDialog.setVisibility(View.INVISIBLE);

        return builder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStart runs each time the fragment becomes visible, so the content is rebuilt from the
		// arguments on each start.
		mPoiCategory = getArguments().getInt(PoiCategory);
		
		switch (mPoiCategory) {
		case POI_BUS_GPS: {
			String deviceId = getArguments().getString(DeviceId);
			setBusInfoDialog(deviceId);
			mDialog.setVisibility(View.VISIBLE);
			break;
		}	
		case POI_BUS_STOP: {
			// The selected route is read before any loading, because LoadSchedule below needs it.
			String selectedRouteId = BusUtil.getInstance().mSelectedRouteId;
			
			mStopOrder = getArguments().getString(StopOrder);
			// A route-stop id passed in the arguments wins; otherwise it is looked up by
			// zero-based index from the stop order.
			mRouteStopId = getArguments().getString("RouteStopId");
			if( mRouteStopId == null ){
				mRouteStopId = ScheduleUtil.getInstance().getRouteStopIdByIndex( Integer.valueOf( mStopOrder ) -1);
			}
			
			mStopId = ScheduleUtil.getInstance().getStopIdByOrder(Integer.parseInt(mStopOrder)-1);
			if (mStopId==null || mRouteStopId == null) {
				// schedule is loaded asynchronously; OnUpdateEstimateTimes finishes the setup
				if( ScheduleUtil.getInstance().LoadSchedule( this, selectedRouteId ) ){
					break;
				}
				mRouteStopId = ScheduleUtil.getInstance().getRouteStopIdByIndex( Integer.parseInt(mStopOrder)-1 );
			}
			mStopName = ScheduleUtil.getInstance().getStopNameByStopOrder(mStopOrder);
			// Name and photo URL must be set before LoadImage and setScheduleText, which read
			// these fields.
			mPhotoURL= ScheduleUtil.getInstance().getPhotoUrl(Integer.parseInt(mStopOrder)-1);
			
			LoadImage();
			setScheduleText();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void onDetach() {
		Log.i("nav" ,"PoiDialog On Destroy");
		ScheduleUtil util = ScheduleUtil.getInstance();
		// Removes this fragment from ScheduleUtil's callbacks, pairing with LoadSchedule(this,
		// ...) in onStart.
		util.UnRegisterCBFunction(this);
		super.onDetach();
	}
	
	private void setBusInfoDialog(String deviceId) {
		// The icon for the device id is used directly, so the id must be present in
		// mSystemBusIcons.
		BusGpsIcon busGpsIcon = BusUtil.getInstance().mSystemBusIcons.get(deviceId);

		// title
		TextView tv = (TextView) mDialog.findViewById(R.id.DialogTitle);
		// Title shows company, label and capacity, for example "company label (capacity 40)" with
		// the capacity text from resources.
		tv.setText(busGpsIcon.mCompany + " " + busGpsIcon.mLabel
				+ " (" + getString(R.string.ui_bus_capacity)
				+ busGpsIcon.mCapacity + ")");

		// info
		if( busGpsIcon.mRunNumber.equals("") == false ) {
			// An empty run number leaves the info text as in the layout; a zero time to next stop
			// shows the arrival text in red, otherwise the minutes, e.g. 4 gives ":4" plus the
			// minutes word in red.
			if( busGpsIcon.mTimeToNextStop == 0 ){
				tv = (TextView) mDialog.findViewById(R.id.DialogInfo);
				tv.setText(Html.fromHtml(
						getString(R.string.ui_bus_run) 
						+ busGpsIcon.mRunNumber + ", "
						+ getString(R.string.ui_bus_next_stop)
						+ ScheduleUtil.getInstance().getStopNameByStopOrder(busGpsIcon.mNextStopOrder) + ", "
						+ "<font color='red'>" + getString(R.string.ui_arrival) + "</font>"
						));
			}else{
				tv = (TextView) mDialog.findViewById(R.id.DialogInfo);
				tv.setText(Html.fromHtml(
						getString(R.string.ui_bus_run) 
						+ busGpsIcon.mRunNumber + ", "
						+ getString(R.string.ui_bus_next_stop)
						+ ScheduleUtil.getInstance().getStopNameByStopOrder(busGpsIcon.mNextStopOrder) + ", "
						+ getString(R.string.ui_estimate_arrival) + ":"
						+ "<font color='red'>" + busGpsIcon.mTimeToNextStop + getString(R.string.ui_mins) + "</font>"
						));
			}
		}

		// picture
		Drawable icon = Icon.getIcon(busGpsIcon.mPhoto);
		// The bus picture comes from the icon's photo key, not from a download.
		ImageView img = (ImageView) mDialog.findViewById(R.id.DialogImg);
		img.setImageDrawable(icon);
	}
	
	/**
	 * The positive button dismisses the detail dialog, then opens the departure choice using the
	 * detail view's Context.
	 */
	private DialogInterface.OnClickListener monSetTimerButtonClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showRadioButtonDialog(mDialog.getContext());
		}
	};
	
    @SuppressWarnings("unused")
	private void showInputAlertDialog(Context context, final String timeInfo, final int runNumberId) {  
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(context);  
        inputDialog.setTitle(context.getResources().getString(R.string.ui_setting_reminder));  
        inputDialog.setMessage(context.getResources().getString(R.string.ui_input_early_min)); 

        final EditText input = new EditText(context); 
        
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefills five minutes of warning; the numeric input type limits the keyboard to digits.
        input.setText("5");
        inputDialog.setView(input);  
        inputDialog.setPositiveButton("ok",  
                new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {
                    	ScheduleUtil schedule = ScheduleUtil.getInstance();
                    	Context context = PoiDialogFragment.this.mDialog.getContext();
                    	// Entered minutes go to the service as text, not parsed here.
                    	String mins = input.getText().toString();
                    	
                    	Intent alarmService = new Intent(context, AlarmManagerService.class);  
                        alarmService.putExtra("IsRunningRoute",  schedule.IsOnRunningRoute() );  
                        alarmService.putExtra("StopOrder", PoiDialogFragment.this.mStopOrder );  
                        alarmService.putExtra("RouteName", schedule.getRouteName() );  
                        alarmService.putExtra("StopName", schedule.getStopNameByStopOrder(PoiDialogFragment.this.mStopOrder) );  
                        alarmService.putExtra("EarlyMins", mins );  
                        alarmService.putExtra("RunId", schedule.getRunId() );
                        
                        alarmService.putExtra("RouteId", BusUtil.getInstance().mSelectedRouteId );  
                        alarmService.putExtra("NotifyMsg", context.getResources().getString(R.string.ui_alarm_notify_message) );
                        
                        alarmService.putExtra("RunNumberId", runNumberId );
                        
                        alarmService.putExtra("TimeZoneId", TimeZoneId );
                        // The chosen day is formatted in TimeZoneId as yyyy-MM-dd, so the service
                        // receives the user's custom date rather than the device date.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
                        sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
                        alarmService.putExtra("Calendar", sdf.format( BusUtil.getInstance().mUserCustomCalendar.getTime()));
                        
                        // check estimate time or schedule time
                        if( timeInfo.matches( "[-+]?\\d+(\\.\\d+)?" )  == true ) {
                        	// Estimate choices are built with String.valueOf on an Integer, e.g.
                        	// "12", so they match the pattern and travel as EstimateTime 12; a
                        	// time such as "08:30" fails the pattern and goes as ScheduleTime.
                        	alarmService.putExtra("EstimateTime", Integer.valueOf( timeInfo ) ); 
                        }
                        else {
                        	alarmService.putExtra("ScheduleTime", timeInfo ); 
                        }

                        // The alarm itself is handled by the service; this dialog only packs the
                        // extras.
                        context.startService(alarmService);
                        
                        Toast.makeText( context, context.getResources().getString(R.string.ui_click_cancel_alarm), Toast.LENGTH_LONG).show();
                    }  
                });  
        // Cancel only closes the prompt; no service is started.
        inputDialog.setNegativeButton("Cancel",  
                new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int which) {    
                    }  
                });  
        inputDialog.show();  
    }
    
    @SuppressWarnings("unchecked")
    private void showRadioButtonDialog(Context context) {
		
		ScheduleUtil schedule = ScheduleUtil.getInstance();
		
		ArrayList<String> scheduleTime = new ArrayList<String>();
		if (schedule.getScheduleByRouteStopId(mRouteStopId) != null) {
			// Works on a copy, because entries are removed below and the list held by ScheduleUtil
			// must stay unchanged.
			scheduleTime = (ArrayList<String>) schedule.getScheduleByRouteStopId(mRouteStopId).clone();
		}

		// Estimates are keyed by stop order, then by run number, giving minutes to arrival.
		ConcurrentHashMap<Integer, HashMap<Integer, Integer>> allEstimate = schedule.getEstimateWithRunNumber();
		HashMap<Integer, Integer> estimate = null;
		if (allEstimate.containsKey(Integer.valueOf(mStopOrder)) ) {
			estimate = allEstimate.get(Integer.valueOf(mStopOrder));
		}
		
        final ArrayList<String> choiceList = new ArrayList<String>(); 
        ArrayList<String> radioShowList = new ArrayList<String>();
        final ArrayList<Integer> radioPositionToRunNumber = new ArrayList<Integer>();
        
        if (estimate != null) {
        	for (Map.Entry<Integer, Integer> entry : estimate.entrySet()) {
        		// Only estimates above five minutes are offered, e.g. {7:12, 9:3} offers "12" plus
        		// the minutes word for run 7 and skips run 9.
        		if (entry.getValue() > 5) {
        			radioShowList.add(entry.getValue() + getResources().getString(R.string.ui_mins));
        			choiceList.add(String.valueOf(entry.getValue()));
        			radioPositionToRunNumber.add(entry.getKey());
        		}

        		// One schedule time is dropped from the front for each estimate entry, offered or
        		// not, so with two buses running the first two schedule times never appear.
        		if (scheduleTime.size() >= 1) {
        			scheduleTime.remove(0);
        		}
        	}
        }

		for (int i = 0; i < scheduleTime.size(); i++) {
			// Keeps schedule times that have not passed today and are not the stop-passed marker
			// text.
			if (IsPassedSchedulTime(scheduleTime.get(i))==false && scheduleTime.get(i).equals( getResources().getString(R.string.ui_stoppassed) )==false ){
				choiceList.add(scheduleTime.get(i));
				radioShowList.add(scheduleTime.get(i));
			}
		}

		// No choices shows a toast; a single choice skips the selection list and opens the minutes
		// prompt directly.
		if (choiceList.size() <= 0) {
			Toast.makeText(context,context.getResources().getString(R.string.ui_no_run_service),Toast.LENGTH_LONG).show();
		} else if (choiceList.size() == 1) {
			if (radioPositionToRunNumber.size() == 1) {
				showInputAlertDialog(context, choiceList.get(0), radioPositionToRunNumber.get(0));
			} else {
				showInputAlertDialog(context, choiceList.get(0), -1);
			}
		} else {
			AlertDialog.Builder inputDialog = new AlertDialog.Builder(context);
			
			SimpleDateFormat sdf = new SimpleDateFormat( "MM-dd" );
			sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
			String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
			
			inputDialog.setTitle(userCustomDate + " " + getResources().getString(R.string.ui_select_whice_schedule));
			inputDialog.setIcon(R.drawable.abc_ic_search);
			inputDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
			// Item 0 starts selected and no item listener is set; the ListView keeps the checked
			// position, which the confirm button reads.
			inputDialog.setSingleChoiceItems(radioShowList.toArray(new String[radioShowList.size()]), 0, null);
			inputDialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
							AlertDialog alert = (AlertDialog) dialog;
							int position = alert.getListView().getCheckedItemPosition();

							// Estimates were added first, so positions below the run-number list
							// size map to a run number, and later positions are schedule times
							// sent with -1.
							if (position < radioPositionToRunNumber.size()) {
								showInputAlertDialog(PoiDialogFragment.this.mDialog.getContext(), choiceList.get(position), radioPositionToRunNumber.get(position));
							} else {
								showInputAlertDialog(PoiDialogFragment.this.mDialog.getContext(), choiceList.get(position),-1);
							}
					}
			});
			inputDialog.show();
		}
	}
    
    /**
     * Returns true only when the user's chosen date equals today in TimeZoneId and info is an
     * "HH:mm" time earlier than now; at 10:00, "09:45" gives true and "10:15" false, and any other
     * format counts as not passed.
     */
    private boolean IsPassedSchedulTime(String info) {
    	/* check the time is passed or not */
    	boolean passed = false;
		Calendar calendar = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
		String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
		String todayDate = sdf.format(calendar.getTime());
		
		if( userCustomDate.equals(todayDate) ){
			String[] times = info.split(":");
			Calendar endTime = Calendar.getInstance();

			if (times.length == 2) {
				// Non-numeric hour or minute parts throw NumberFormatException to the caller.
				endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
				endTime.set(Calendar.MINUTE, Integer.parseInt(times[1]));
				if (endTime.before(calendar)) {
					passed = true;
				}
			}
		}
		return passed;
	}
	
	@SuppressWarnings({ "unused", "deprecation", "unchecked" })
	private void setScheduleText() {
		ScheduleUtil scheduleUtil = ScheduleUtil.getInstance();
		// Run number selected in the user custom fragment, used to find the running index for the
		// stop-passed check below.
		int runNumberId = SmartNav.getUserCustomFragment().getSelectedRunNumberId();
		
		String runningInfo = "";
		String scheduleinfo = "";
		
		TextView tv = (TextView) mDialog.findViewById(R.id.DialogTitle);
		tv.setText(mStopOrder + ". " + mStopName);
				
		HashMap<Integer, String> routeSchedule = scheduleUtil.getScheduleWithRunNumberByRouteStopId(mRouteStopId);
		HashMap<Integer, String> schedule = new HashMap<Integer, String>();
		if (routeSchedule != null) {
			// Copied because run numbers that have a live estimate are removed below, and
			// ScheduleUtil's map must stay intact.
			schedule = ((HashMap<Integer, String>) routeSchedule.clone());
		}
		
		HashMap<Integer, Integer> estimate = new HashMap<Integer, Integer>();
		if (scheduleUtil.getEstimateTimeWithRunNumberByStopOrder(Integer.parseInt(mStopOrder)) != null) {
			estimate = scheduleUtil.getEstimateTimeWithRunNumberByStopOrder(Integer.parseInt(mStopOrder));
		}

		if (schedule.size() <= 0 && estimate.size() <= 0) {
			// condition 1: no bus in line
			scheduleinfo = getResources().getString(R.string.ui_estimate_arrival) + " " + "<font color=#ff0000>" + getResources().getString(R.string.ui_no_run_service) + ", " + "</font>";
		} else {
			// A single scheduled run whose running index is already past this stop order shows
			// only the stop-passed text.
			if ((schedule.size() == 1) && (Integer.valueOf(mStopOrder) < scheduleUtil.getOnRunningScheduleIndex( runNumberId ))) {
				// condition 2: bus is passed
				if (runningInfo.equals("")) {
					runningInfo = getResources().getString(R.string.ui_bus_onrunning) + " " + "<font color=#ff0000>";
				}
				runningInfo += getResources().getString(R.string.ui_stoppassed);
			} else {
				// condition 3: bus is coming or is running
				
				// 1. bus is running 
				if (estimate.size() > 0) {
					// estimate: bus is running
					runningInfo = getResources().getString(R.string.ui_bus_onrunning) + " " + "<font color=#ff0000>";
					for (Map.Entry<Integer, Integer> entry : estimate.entrySet()) {
						// More than one minute shows the count; otherwise it shows the arrival
						// text when this stop is the current run's running index, and "< 1"
						// minutes in every other case.
						if (entry.getValue() > 1) {
							runningInfo += entry.getValue() + getResources().getString(R.string.ui_mins) + ", ";
						} else if (Integer.valueOf(mStopOrder).intValue() == scheduleUtil.getOnRunningScheduleIndex( ScheduleUtil.getInstance().getCurrentRunNumber() ) ) {
							runningInfo += getResources().getString(R.string.ui_arrival) + ", ";
						} else {
							runningInfo += "< 1" + getResources().getString(R.string.ui_mins) + ", ";
						}

						if (schedule.containsKey(entry.getKey())) {
							// schedule info. does not display the time of running
							schedule.remove(entry.getKey());
						}
					}
					
					// check string format
					if (runningInfo.length() > 0
							&& runningInfo.charAt(runningInfo.length() - 1) == ' ') {
							// Removes the trailing ", " left by the loop, e.g. "12 mins, 3 mins, "
							// becomes "12 mins, 3 mins".
							runningInfo = runningInfo.substring(0,runningInfo.length()-2);
					}
					
					runningInfo += "</font>";
				}
				
				// 2. bus prepare to run
				if (schedule.isEmpty() == false) {
					for (Map.Entry<Integer, String> entry : schedule.entrySet()) {
						// A passed schedule time counts as stop-passed when any estimates exist;
						// without estimates it is still listed as a time.
						if(IsPassedSchedulTime ( entry.getValue() )){
							HashMap<Integer, ArrayList<Integer>> allEstimate = ScheduleUtil.getInstance().getEstimateTime();
							if ( allEstimate != null && !allEstimate.isEmpty()) {
								if (runningInfo.equals("")) {
									runningInfo = getResources().getString(R.string.ui_bus_onrunning) + " " + "<font color=#ff0000>";
								}
								runningInfo += getResources().getString(R.string.ui_stoppassed);
							} else {
								if (scheduleinfo.equals("")) {
									scheduleinfo += getResources().getString(R.string.ui_estimate_arrival) + " ";
								}
								scheduleinfo += entry.getValue() + ", ";
							}
						}else{
							if (scheduleinfo.equals("")) {
								scheduleinfo += getResources().getString(R.string.ui_estimate_arrival) + " ";
							}
							// The current run with live estimates is reported as stop-passed
							// instead of listing its schedule time.
							if( entry.getKey().equals( ScheduleUtil.getInstance().getCurrentRunNumber() ) && !scheduleUtil.getEstimateWithRunNumber().isEmpty() ){
									if( runningInfo.equals("") ){
										runningInfo += getResources().getString(R.string.ui_bus_onrunning) + " " + "<font color=#ff0000>";
									}
									runningInfo += getResources().getString(R.string.ui_stoppassed);
							}
							else {
								scheduleinfo += entry.getValue() + ", ";
							}
						}
					}
				}
				
				// check string format
				if( scheduleinfo.length() > 0 && scheduleinfo.charAt(scheduleinfo.length()-1) == ' ' ){
					// Same trailing ", " trim as for the running text.
					scheduleinfo = scheduleinfo.substring(0,scheduleinfo.length()-2);
				}
			}
		}
		
		if (runningInfo.equals("") == false) {
			// Closes the red font and breaks the line, so schedule times start on their own line.
			runningInfo += "</font><br>";
		}
		
		tv = (TextView) mDialog.findViewById(R.id.DialogInfo);
		// Both parts are HTML fragments, so the red font tags are rendered here.
		tv.setText(Html.fromHtml(runningInfo + scheduleinfo));
		mDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Downloads the stop photo off the UI thread; onPostExecute sets it on the dialog image,
	 * passing a null result from a failed download straight to setImageBitmap.
	 */
	private class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {			
			return downloadImage(params[0]);

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView img = (ImageView) mDialog.findViewById(R.id.DialogImg);
			img.setImageBitmap(result);
		}	
		
		private Bitmap downloadImage(String url) {
			final DefaultHttpClient client = IoUtil.newHttpClient();
		    final HttpGet getRequest = new HttpGet(url);

		    try {
		        HttpResponse response = client.execute(getRequest);
		        final int statusCode = response.getStatusLine().getStatusCode();
		        // Any status other than 200 logs and returns null, and the finally block still
		        // shuts the client down.
		        if (statusCode != HttpStatus.SC_OK) { 
		            Log.e("nav", "Error " + statusCode + " while retrieving bitmap from " + url); 
		            return null;
		        }
		        
		        // Buffers the whole entity so the stream can be decoded and the connection
		        // released afterwards.
		        final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(response.getEntity());
		        if (bufHttpEntity != null) {
		            InputStream inputStream = null;
		            try {
		            	inputStream = bufHttpEntity.getContent();
		                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		                if( inputStream != null ){

		                	// save bitmap to local
		                	String photoName = ScheduleUtil.getInstance().getPhotoName(Integer.parseInt(mStopOrder)-1);
		                	String fullPath = IoUtil.getCacheDir() + "/images/" + photoName;
		                	IoUtil.saveToPng( bitmap, fullPath );
		                }
		                return bitmap;
		            } finally {
		                if (inputStream != null) {
		                    inputStream.close();
		                }
		                // Releases the entity after decoding, whether decoding succeeded or threw.
		                bufHttpEntity.consumeContent();
		            }
		        }
		        
		    } catch (Exception e) {
		        getRequest.abort();
		        e.printStackTrace();
		    } finally {
		        // Shuts the client down on every path, including the early returns above.
		        client.getConnectionManager().shutdown();
		    }
		    return null;
		}		
	}

	/**
	 * Only stops with a non-empty photo name get an image; the cached PNG named after mStopId is
	 * tried first, and the download runs only when that file cannot be opened.
	 */
	private void LoadImage() {
		// try to load image
		if( ScheduleUtil.getInstance().getPhotoName(Integer.parseInt( mStopOrder )-1).equals("") == false ){
			String cachePath = IoUtil.getCacheDir();
			String pngPath = cachePath + "/images/" + mStopId + ".png";
			InputStream inputStream = IoUtil.getFromFile(pngPath);			
			if( inputStream != null ){
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// The stream is closed right after decoding, before the view is touched.
				IoUtil.closeQuietly(inputStream);
				ImageView img = (ImageView) mDialog.findViewById(R.id.DialogImg);
				img.setImageBitmap(bitmap);
			}else{
				new ImageDownloader().execute( mPhotoURL );
			}
		}
	}

	@Override
	public void OnGetScheduleDate() {
	}

	@Override
	public void OnUpdateEstimateTimes(boolean isUpdate) {
		Log.i("nav", "Load Schedule Completely");
		ScheduleUtil scheduleUtil = ScheduleUtil.getInstance();
		// Unregisters first, so this callback acts once per LoadSchedule call.
		scheduleUtil.UnRegisterCBFunction(this);
		
		// All four stop fields are recomputed from the now-loaded schedule, then the same image
		// and text steps as in onStart run.
		mRouteStopId = scheduleUtil.getRouteStopIdByIndex( Integer.parseInt(mStopOrder)-1 );
		mStopId = scheduleUtil.getStopIdByOrder(Integer.parseInt(mStopOrder)-1);
		mStopName = scheduleUtil.getStopNameByStopOrder(mStopOrder);
		mPhotoURL= scheduleUtil.getPhotoUrl(Integer.parseInt(mStopOrder)-1);
		
		LoadImage();
		setScheduleText();
	}	
}
