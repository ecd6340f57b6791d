/*
 * Loads one bus route's stops and each run's scheduled times for the date in BusUtil's user
 * calendar, then, when that date is today, polls a web service every ten seconds for arrival
 * estimates per stop and run. LoadSchedule resets the shared state and reads the route XML from
 * the cache, or asks BusUtil to fetch it and continues in setSchedule. parseStop fills the stop
 * lists and the time map, and RemovePassedRuns drops runs that have already reached the final
 * stop. GetRouteESTJSON fetches the estimates in the background, then on the main thread marks the
 * load finished, notifies the registered callbacks and re-arms the timer. Until mIsFinishLoaded is
 * set, the getters return null, -1, false or "".
 */
package com.belsavia.smartnav.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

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
import org.xmlpull.v1.XmlPullParser;

/**
 * Passed to BusUtil.GetRoute when no cached route file exists, and receives the fetched stream
 * through setSchedule.
 */
public class ScheduleUtil implements MainConstants, BusUtil.GetRouteCBFunction{

	/**
	 * OnGetScheduleDate is called only when a schedule for a day other than today finishes loading
	 * in setSchedule. OnUpdateEstimateTimes is called after every estimate fetch, with false for
	 * the first fetch of a load and true for timer refreshes.
	 */
	public interface GetScheduleCBFunction {
		void OnGetScheduleDate();
		void OnUpdateEstimateTimes(boolean isRouteChange);
	}
	
	private static ScheduleUtil mInstance = null;
	
	/**
	 * Listeners are notified over a clone of this list, so a callback may unregister itself while
	 * notification is running.
	 */
	private ArrayList<GetScheduleCBFunction> mCBFunction = new ArrayList<ScheduleUtil.GetScheduleCBFunction>();
	
	private String 	mCurrentSelectedRouteId	= null;	// Current Selected RouteId
	/**
	 * Gates every getter. It is reset by each new load and set only after the first estimate fetch
	 * (today) or right after parsing (another day).
	 */
	private boolean mIsFinishLoaded 		= false;
 
	private GetRouteESTJSON 	mGetEstimateArrivalTime;
	private String 	  			mRouteName;
	/**
	 * Date of the schedule now held, compared as a yyyy-MM-dd string with the user calendar to
	 * decide whether LoadSchedule must reload.
	 */
	private Calendar 			mGetDateCalendar;
	
	// Get From Bus Schedule
	private ArrayList<String> 	mStopNames 		= new ArrayList<String>(); 	// Stop Name
	/**
	 * Values of each Stop element's first attribute, in document order.
	 */
	private ArrayList<String> 	mStopOrders 	= new ArrayList<String>();	// Stop Order
	/**
	 * Positions in this list are the indexes taken by getPhotoUrl, getPhotoName and
	 * getStopIdByOrder.
	 */
	private ArrayList<String> 	mStopIds 		= new ArrayList<String>();	// Stop Id
	/**
	 * Holds only the first RouteStopId after each Stop element; its last entry is the final stop
	 * that RemovePassedRuns checks.
	 */
	private ArrayList<String>	mRouteStopIds 	= new ArrayList<String>(); 	// Route Stop Id

	/**
	 * Holds only times whose DaysOfWeek mask includes the user's chosen weekday.
	 */
	private HashMap<String, HashMap<Integer, String> > mScheduledTimes    = new HashMap<String, HashMap<Integer,String> >(); 		// RouteStopId -> Run Number -> Scheduled Time
	/**
	 * ParseJsonData fills a new map on the AsyncTask background thread and then puts it in place
	 * whole, so getters never see it half filled.
	 */
	private volatile ConcurrentHashMap<Integer, HashMap<Integer, Integer> > mEstimateTimesJSON = new ConcurrentHashMap<Integer, HashMap<Integer,Integer> >(); // StopOrder -> Run Number -> EstimateTime
	
	/**
	 * Smallest StopOrder in the last successful estimate response, or -1 after a reset.
	 */
	private int mOnRunningScheduleIndex = -1;
	
	/**
	 * Run number of the first scheduled time, in document order, that has not yet passed today; -1
	 * if there is none.
	 */
	private int    mCurrentRunNumber = -1;
	private String mRunId;
	
	private boolean mIsOnRunningRoute = false;
	
	/**
	 * StopId to the relative photo path from the PhotoUrl tag.
	 */
	private HashMap<String, String> mPhotoUrls = new HashMap<String, String>(); 
	
	private Handler mUpdateEstimateArrivalTimeHandler = new Handler();
	/**
	 * Starts a refresh fetch flagged true; onPostExecute posts this runnable again after ten
	 * seconds, which forms the polling loop.
	 */
	private Runnable mTimerRun = new Runnable() {
		@Override
	    public void run() {
	        // Drops any other queued copy, so a post and a postDelayed that are both pending don't
	        // start two fetches.
	        mUpdateEstimateArrivalTimeHandler.removeCallbacks(this);
	        mGetEstimateArrivalTime = new GetRouteESTJSON(true);
	        mGetEstimateArrivalTime.execute();
	    }
	};
	
	private ScheduleUtil() {}
	
	/**
	 * Created lazily on the first call and shared by every caller afterwards.
	 */
	public static ScheduleUtil getInstance() {
		if(mInstance == null)
			mInstance = new ScheduleUtil();
		
		return mInstance;
	}
	
	//--------------------------------------------------------
	//								Public Function
	//--------------------------------------------------------

	public boolean LoadSchedule(GetScheduleCBFunction cbfunction, String routeId) {
		// Returns true only when data for this route and date can be read at once. A null routeId,
		// a pending fetch, or an estimate fetch that has been started all return false; in that
		// case the caller learns of completion through its callback.
		if(routeId == null)
			return false;
		
		// Formats in the TimeZoneId zone, so dates are compared as calendar days in that zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
		String getDataTime = null;
		// On the first call getDataTime stays null, so the equality below fails and short-circuits
		// before mCurrentSelectedRouteId, which is still null, is used.
		if(mGetDateCalendar != null)
			getDataTime = sdf.format(mGetDateCalendar.getTime());
		// -- Is Schedule Same Day, Same Route
		if(sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime()).equals(getDataTime) && mCurrentSelectedRouteId.equals(routeId)) {
			// -- Is Schedule Finish Loaded; while it is still loading, the caller is registered
			// to be told when it is
			if(cbfunction == SmartNav.getScheduleFragment() || mIsFinishLoaded == false) 
				if(mCBFunction.contains(cbfunction) == false)
					mCBFunction.add(cbfunction);
			// The schedule fragment stays registered even when loading has finished, so it keeps
			// receiving the timer's estimate updates.
			return mIsFinishLoaded;
		}
		else {
			// Cloned so that later changes to the user calendar don't alter the recorded load
			// date.
			mGetDateCalendar = (Calendar)BusUtil.getInstance().mUserCustomCalendar.clone();
			if(mCBFunction.contains(cbfunction) == false)
				mCBFunction.add(cbfunction);
			
			// parseStop only appends, so every list and map must be emptied before a new parse.
			mStopNames.clear();	
			mStopOrders.clear();
			mScheduledTimes.clear();
			mEstimateTimesJSON.clear();
			mRouteStopIds.clear();
			mOnRunningScheduleIndex = -1;
			mIsFinishLoaded = false;
			// The previous route's or day's estimate task and timer must not report over this load.
			if(mGetEstimateArrivalTime != null)
				mGetEstimateArrivalTime.cancel(true);
			mUpdateEstimateArrivalTimeHandler.removeCallbacks(mTimerRun);
			
			mStopIds.clear();
			mPhotoUrls.clear();
			mRunId = null;
			mCurrentRunNumber = -1;
			mCurrentSelectedRouteId = routeId;
			
			// Cached route file at <cacheDir>/routes/<routeId>.xml.
			String cacheDir = IoUtil.getCacheDir();
			String xmlPath = cacheDir + "/routes/" + mCurrentSelectedRouteId + ".xml";
			InputStream routeInputStream = IoUtil.getFromFile(xmlPath);
			
			if(routeInputStream == null) {
				// BusUtil fetches the route and hands it back through setSchedule, which finishes
				// this load.
				BusUtil.getInstance().GetRoute(this);
			}
			else {	
				try {
					parseStop(routeInputStream);
					// A parse failure is only printed; the lists may be partly filled and the load
					// goes on with them.
					RemovePassedRuns();
				} catch (Exception e) {
					e.printStackTrace();
				}
				IoUtil.closeQuietly(routeInputStream);
				
				Calendar currentCalendar = Calendar.getInstance();
				String currentDate = sdf.format(currentCalendar.getTime());
				String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
				// Live estimates exist only for today; the task finishes the load, so false is
				// returned below.
				if(currentDate.equals(userCustomDate)) {
					mGetEstimateArrivalTime = new GetRouteESTJSON(false);
					mGetEstimateArrivalTime.execute();
				}
				else {
					// Another day needs no fetch. The load finishes here and the caller is
					// dropped, because it learns of this through the true return rather than a
					// callback.
					mIsFinishLoaded = true;
					mCBFunction.remove(cbfunction);
					
					if(mGetEstimateArrivalTime != null)
						mGetEstimateArrivalTime.cancel(true);
					mUpdateEstimateArrivalTimeHandler.removeCallbacks(mTimerRun);
					return true;
				}
			}
		}
		return false;
	}
	
	public ArrayList<String> getStopNames() {
		return mIsFinishLoaded ? mStopNames : null;
	}
	
	public String getStopNameByStopOrder(String stopOrder) {
		// stopOrder is 1-based: "3" gives index 2. Text that is not a number throws
		// NumberFormatException.
		int index = Integer.parseInt(stopOrder)-1;
		return (mIsFinishLoaded && mStopNames.size() > index) ? mStopNames.get(index) : null;
	}

	public ArrayList<String> getStopOrders() {
		return mIsFinishLoaded ? mStopOrders : null;
	}
	
	public ArrayList<String> getRouteStopIds() {
		return mIsFinishLoaded ? mRouteStopIds : null;
	}
	
	public String getRouteStopIdByIndex(int index) {
		return (mIsFinishLoaded && index >= 0 && index < mRouteStopIds.size()) ? mRouteStopIds.get(index) : null;
	}
	
	public HashMap<String, HashMap<Integer, String> > getScheduleTimeWithRunNumber() {
		return mIsFinishLoaded ? mScheduledTimes : null;
	}
	
	/**
	 * Flattens run times per RouteStopId; each list follows the HashMap's run-number order, so it
	 * is not sorted by run. Returns null when no stop has times.
	 */
	public HashMap<String, ArrayList<String> > getScheduleTimes() {
		if(mIsFinishLoaded) {
			HashMap<String, ArrayList<String> > runTimes = new HashMap<String, ArrayList<String>>();
			for(Entry<String, HashMap<Integer, String> > stopTimes : mScheduledTimes.entrySet()) {
				String routeStopId = stopTimes.getKey();
				runTimes.put(routeStopId, new ArrayList<String>());
				for(Entry<Integer, String> runTime : stopTimes.getValue().entrySet()) {
					runTimes.get(routeStopId).add(runTime.getValue());
				}
			}
			return runTimes.size() > 0 ? runTimes : null;
		}
		return null;
	}
	
	/**
	 * Same flattening for a single stop, skipping null times; null when the stop is unknown or has
	 * no times.
	 */
	public ArrayList<String> getScheduleByRouteStopId(String routeStopId) {
		if(mScheduledTimes.containsKey(routeStopId) == true && mIsFinishLoaded) {
			ArrayList<String> runTimes = new ArrayList<String>();
			HashMap<Integer, String> runTime  = mScheduledTimes.get(routeStopId);
			Object[] runNumbers = runTime.keySet().toArray();
			for(int i=0; i<runNumbers.length; i++) {
				int runNumber = (Integer)runNumbers[i];
				if(runTime.get(runNumber) != null) {
					runTimes.add(runTime.get(runNumber));
				}
			}
			return runTimes.size() > 0 ? runTimes : null;
		}
		return null;
	}
		
	public HashMap<Integer, String> getScheduleWithRunNumberByRouteStopId(String routeStopId) {
		return (mIsFinishLoaded && mScheduledTimes.containsKey(routeStopId)) ? mScheduledTimes.get(routeStopId) : null;
	}
	
	public ConcurrentHashMap<Integer, HashMap<Integer, Integer> > getEstimateWithRunNumber() {
		return mIsFinishLoaded ? mEstimateTimesJSON : null;
	}

	/**
	 * StopOrder to the list of ETA minutes for every run; null when no estimates have arrived.
	 */
	public HashMap<Integer, ArrayList<Integer> > getEstimateTime() {
		if(mIsFinishLoaded) {
			HashMap<Integer, ArrayList<Integer> > runTimes = new HashMap<Integer, ArrayList<Integer> >();
			if (mEstimateTimesJSON.size() > 0) {
				Iterator<Entry<Integer, HashMap<Integer, Integer> > > iterator = mEstimateTimesJSON.entrySet().iterator();
				while ( iterator.hasNext() ) {
					Map.Entry<Integer, HashMap<Integer, Integer> > stopEstimates = iterator.next();
					runTimes.put(stopEstimates.getKey(), new ArrayList<Integer>());
					Object[] setsArray = stopEstimates.getValue().keySet().toArray();
					for(int i=0; i< setsArray.length; i++) {
						int runNumberId = (Integer)(setsArray[i]);
						if(stopEstimates.getValue().get(runNumberId) != null) 
							runTimes.get(stopEstimates.getKey()).add(stopEstimates.getValue().get(runNumberId));
					}
				}
			}
			else
				return null;
			return runTimes.size() > 0 ? runTimes : null;
		}
		return null;
	}
	
	/**
	 * Keeps only the given run. Example: run 3 with ETAs 4 at stop 1 and 9 at stop 2 gives {1:[4],
	 * 2:[9]}; stops without run 3 are left out.
	 */
	public HashMap<Integer, ArrayList<Integer> > getEstimateTimeByRunNumberId(int runNumberId) {
		if(mIsFinishLoaded) {
			HashMap<Integer, ArrayList<Integer> > runTimes = new HashMap<Integer, ArrayList<Integer> >();
			if (mEstimateTimesJSON.size() > 0) {
				Iterator<Entry<Integer, HashMap<Integer, Integer> > > iterator = mEstimateTimesJSON.entrySet().iterator();
				while ( iterator.hasNext() ) {
					Map.Entry<Integer, HashMap<Integer,Integer> > stopEstimates = iterator.next();
					if(stopEstimates.getValue().containsKey(runNumberId) == true) {
						runTimes.put(stopEstimates.getKey(), new ArrayList<Integer>());
						runTimes.get(stopEstimates.getKey()).add(stopEstimates.getValue().get(runNumberId));
					}
				}
			}
			else
				return null;
			return runTimes.size() > 0 ? runTimes : null;
		}
		return null;
	}

	public HashMap<Integer,Integer> getEstimateTimeWithRunNumberByStopOrder(int stopOrder) {
		return (mIsFinishLoaded && mEstimateTimesJSON.containsKey(stopOrder)) ? mEstimateTimesJSON.get(stopOrder) : null;
	}

	/**
	 * Smallest stop order with an estimate for topRunNumber. Example: run 5 at stops 4, 6 and 7
	 * returns 4; no match, or no estimates, returns -1.
	 */
	public int getOnRunningScheduleIndex(int topRunNumber) {
		if(mIsFinishLoaded) {
			int overTimeIndex = Integer.MAX_VALUE;
			if (mEstimateTimesJSON.isEmpty() == false) {
				Iterator<Entry<Integer, HashMap<Integer, Integer> > > iterator = mEstimateTimesJSON.entrySet().iterator();
				while ( iterator.hasNext() ) {
					Map.Entry<Integer, HashMap<Integer,Integer> > stopEstimates = iterator.next();
					if(stopEstimates.getValue().containsKey(topRunNumber) == true && stopEstimates.getKey() < overTimeIndex) {
						overTimeIndex = stopEstimates.getKey();
					}
				}
				return overTimeIndex == Integer.MAX_VALUE ? -1 : overTimeIndex;
			}
		}
		return -1;
	}
	
	public String getCurrentSelectedRouteId() {
		return mIsFinishLoaded ? mCurrentSelectedRouteId : null;
	}

	public boolean IsOnRunningRoute() {
		return mIsFinishLoaded ? mIsOnRunningRoute : false;
	}
	
	/**
	 * Pausing cancels the fetch in flight and the pending timer. Resuming polls at once, but only
	 * when the user date is today, so another day's schedule never polls.
	 */
	public void PaueseUpdateEstimateTime(boolean isPause) {
		if(isPause == true) {
			if(mGetEstimateArrivalTime != null)
				mGetEstimateArrivalTime.cancel(true);
			mUpdateEstimateArrivalTimeHandler.removeCallbacks(mTimerRun);
		}
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
			sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
			String currentDate = sdf.format(Calendar.getInstance().getTime());
			String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
			if(currentDate.equals(userCustomDate) == true) {
				mUpdateEstimateArrivalTimeHandler.post(mTimerRun);
			}
		}
	}
	
	/**
	 * Joins the service base with the stored relative path; "" when the stop has no photo or
	 * loading hasn't finished. An index outside mStopIds throws.
	 */
	public String getPhotoUrl(int stopIdIndex) {
		String stopId = mStopIds.get(stopIdIndex);
		String serverBaseUrl = "";
		if(mPhotoUrls.containsKey(stopId) && mIsFinishLoaded) {
			serverBaseUrl = mPhotoUrls.get(stopId);
			serverBaseUrl = "http://203.0.113.10/ShuttleService/" + serverBaseUrl;
		}
		return serverBaseUrl;
	}

	/**
	 * Keeps the third '/' segment: "a/b/c.jpg" gives "c.jpg"; any other number of segments gives
	 * "".
	 */
	public String getPhotoName(int stopIdIndex) {
		String stopId = mStopIds.get(stopIdIndex);
		String stopImageName = "";
		if(mPhotoUrls.containsKey(stopId) && mIsFinishLoaded) {
			stopImageName = mPhotoUrls.get(stopId);
			if(stopImageName.equals("") == false) {
				String imageUrlArray[] = stopImageName.split("/");
				stopImageName = imageUrlArray.length == 3 ? imageUrlArray[2] : "";
			}
		}
		return stopImageName;
	}
	
	/**
	 * stopOrder here is a 0-based index into mStopIds, unlike the 1-based text in
	 * getStopNameByStopOrder.
	 */
	public String getStopIdByOrder(int stopOrder) {
		return (mIsFinishLoaded && stopOrder < mStopIds.size()) ? mStopIds.get(stopOrder): null;
	}
	
	public String getRunId() {
		return (mIsFinishLoaded) ? mRunId : null;
	}
	
	public int getCurrentRunNumber() {
		return (mIsFinishLoaded) ? mCurrentRunNumber : -1;
	} 
	
	public String getRouteName() {
		return (mIsFinishLoaded) ? mRouteName : null;
	}
	
	/**
	 * Matches by equals and removes only the first occurrence.
	 */
	public void UnRegisterCBFunction(GetScheduleCBFunction cbFunction) {
		int index = mCBFunction.indexOf(cbFunction);
		if(index != -1) 
			mCBFunction.remove(index);
	}
	
	public boolean IsFinishLoaded() {
		return mIsFinishLoaded;
	}
	
	/**
	 * Stops the listeners and polling but keeps the data, so a later LoadSchedule for the same
	 * route and day returns the flag without reloading.
	 */
	public void onDetach() {
		mCBFunction.clear();
		if(mGetEstimateArrivalTime != null)
			mGetEstimateArrivalTime.cancel(true);
		mUpdateEstimateArrivalTimeHandler.removeCallbacks(mTimerRun);
	}
	
	//--------------------------------------------------------
	//						Async Task - GetRouteESTJSON
	//--------------------------------------------------------

	private class GetRouteESTJSON extends AsyncTask<Void, Void, Void> {

		/**
		 * Forwarded to OnUpdateEstimateTimes.
		 */
		private boolean mIsUpdate;
		
		public GetRouteESTJSON(boolean isRouteChange) {
			mIsUpdate = isRouteChange;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Posts {"routeId": <current route>} as JSON and parses the reply on the background
			// thread.
			HttpClient httpclient = IoUtil.newHttpClient();
			HttpPost httppost = new HttpPost(
					"http://203.0.113.10/ShuttleService/Services/BusSrv.asmx/GetRouteEtasJson");

			// Set Header
			httppost.setHeader("Content-Type", "application/json;charset=utf-8");
			try {
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("routeId", mCurrentSelectedRouteId);
				HttpEntity bodyEntity = new StringEntity(jsonParam.toString(),"utf8");
				httppost.setEntity(bodyEntity);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				// Network and JSON errors are only logged. The old estimates stay, and
				// onPostExecute still notifies listeners and re-arms the timer.
				ParseJsonData(EntityUtils.toString(resEntity));
			} 
			catch (ClientProtocolException e) {
				Log.e("nav", String.valueOf(e.getMessage()));
				e.printStackTrace();
			} 
			catch (IOException e) {
				Log.e("nav", String.valueOf(e.getMessage()));
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread. AsyncTask skips it for a cancelled task, so a cancelled
			// fetch neither notifies anyone nor re-arms the timer.
			RemovePassedRuns();
			mIsFinishLoaded = true;
			mUpdateEstimateArrivalTimeHandler.postDelayed(mTimerRun, 10*1000);
			ArrayList<GetScheduleCBFunction> copyArrayList = (ArrayList<GetScheduleCBFunction>)(mCBFunction.clone());
			for(int i=0; i<copyArrayList.size(); i++)
				copyArrayList.get(i).OnUpdateEstimateTimes(mIsUpdate);
		}
		
		/**
		 * Expects
		 * {"d":{"Err":{"Code":0},"Runs":[{"RunNumber":r,"Stops":[{"StopOrder":s,"EtaInMinutes":m}]}]}}
		 * and inverts it to StopOrder to RunNumber to ETA. Example: run 7 reaching stop 2 in 5
		 * minutes gives map[2][7] = 5.
		 */
		private void ParseJsonData(String jsonString) {
			try {
				JSONObject jsonobj = new JSONObject(jsonString);
				JSONObject d = jsonobj.getJSONObject("d");
				int errorCode = d.getJSONObject("Err").getInt("Code");
				if(errorCode == 0) {
					ConcurrentHashMap<Integer, HashMap<Integer, Integer> > estimateTimes = new ConcurrentHashMap<Integer, HashMap<Integer,Integer> >();
					JSONArray runs = d.getJSONArray("Runs");
					// Tracks the smallest StopOrder across all runs; it stays -1 if no stops are
					// listed.
					int overTimeFistIndex = -1;
					for (int i = 0; i < runs.length(); i++) {
						JSONObject aRun = runs.getJSONObject(i);
						JSONArray stops = aRun.getJSONArray("Stops");
						int runNumberId = aRun.getInt("RunNumber");
						for (int j = 0; j < stops.length(); j++) { 
							int stopOrder = stops.getJSONObject(j).getInt("StopOrder");
							int EtaInMinutes = stops.getJSONObject(j).getInt("EtaInMinutes");

							if(estimateTimes.containsKey(stopOrder) == false) {
								estimateTimes.put(stopOrder, new HashMap<Integer, Integer>());
							}
							estimateTimes.get(stopOrder).put(runNumberId, EtaInMinutes);
							if(overTimeFistIndex == -1 || stopOrder < overTimeFistIndex)
								overTimeFistIndex = stopOrder;
						}
					}
					// A task cancelled for another route or day leaves the estimates as they are.
					if(isCancelled() == false) {
						mEstimateTimesJSON = estimateTimes;
						mOnRunningScheduleIndex = overTimeFistIndex;
					}
				}
				else {
					// A nonzero code logs the service's message and keeps the previous estimates.
					Log.e("nav", "Error Message : " + d.getJSONObject("Err").getString("Message"));
					Log.e("nav", "Error Code : " + d.getJSONObject("Err").getString("Code"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Route drawing has no part in scheduling, so the body is empty.
	 */
	@Override
	public void plotRoute(InputStream routeInputStream) {
		
	}

	/**
	 * Follows the cached branch of LoadSchedule for a fetched stream. For another day it notifies
	 * OnGetScheduleDate, because the caller already got false. Parse exceptions go to BusUtil.
	 */
	@Override
	public void setSchedule(InputStream scheduleInputStream) throws Exception {
		parseStop(scheduleInputStream);
		RemovePassedRuns();
		// For User Custom Date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
		String currentDate = sdf.format(Calendar.getInstance().getTime());
		String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
		if(currentDate.equals(userCustomDate) == true) {
			mGetEstimateArrivalTime = new GetRouteESTJSON(false);
			mGetEstimateArrivalTime.execute();
		}
		else {
			mIsFinishLoaded = true;
			ArrayList<GetScheduleCBFunction> copyArrayList = (ArrayList<GetScheduleCBFunction>)(mCBFunction.clone());
			for(int i=0; i<copyArrayList.size(); i++)
				copyArrayList.get(i).OnGetScheduleDate();
		}
	}
	
	//--------------------------------------------------------
	//						Private Function
	//--------------------------------------------------------
	
	private void parseStop(InputStream scheduleInputStream) throws Exception {
		// Reads tags in document order and carries state between them: Run sets runNumber, RunId
		// sets runId, DaysOfWeek sets the mask and RouteStopId sets the current stop. Each
		// ScheduledOrPredictedTime is filed under the latest of these, so the XML's element order
		// matters.
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(scheduleInputStream, "UTF-8");

		int eventType = xpp.getEventType();
		String stopOrder 		= null, 
			   stopId 			= null, 
			   routeStopId 		= null, 
			   dayOfWeekStr 	= "0", 
			   runId 			= null;
		int	  runNumber			= -1;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String tagName = xpp.getName();
				// For Stop Name
				if( "Name".equals(tagName) && xpp.getDepth() == 5) {
					mStopNames.add(xpp.nextText());
				}
				else if ( "Name".equals(tagName)) {
					mRouteName = xpp.nextText();
				}
				else if( "DaysOfWeek".equals(tagName)) {
					dayOfWeekStr = xpp.nextText();
				}
				// For Stop Number
				else if( "Stop".equals(tagName)) {
					// Takes the Stop's first attribute as its order, whatever that attribute's
					// name is.
					stopOrder = xpp.getAttributeValue(0);
					mStopOrders.add(stopOrder);
				}
				else if( "StopId".equals(tagName)) {
					stopId = xpp.nextText();
					mStopIds.add(stopId);
				}
				else if( "PhotoUrl".equals(tagName)) {
					// Keyed by the most recent StopId; a PhotoUrl read before any StopId is stored
					// under null.
					mPhotoUrls.put(stopId, xpp.nextText());
				}
				// For RouteStopId
				else if( "RouteStopId".equals(tagName)) {
					routeStopId = xpp.nextText();
					// Clearing stopOrder keeps later RouteStopId tags out of the list; those only
					// change the current stop for the times that follow.
					if(stopOrder != null) {
						mRouteStopIds.add(routeStopId);
						stopOrder = null;
					}
				}
				// For On Day Schedule
				else if( "ScheduledOrPredictedTime".equals(tagName) ) {
					String scheduledTime = xpp.nextText();
					// dayOfWeekStr starts as "0", so times read before any DaysOfWeek tag are
					// dropped.
					if(routeStopId != null && IsOnRunningDay(Integer.parseInt(dayOfWeekStr))) {
						if(mScheduledTimes.containsKey(routeStopId) == false) {
							mScheduledTimes.put(routeStopId, new HashMap<Integer, String>());
						}
						mScheduledTimes.get(routeStopId).put(runNumber, scheduledTime);
						// for On Running Route
						if(IsPassedSchedulTime(scheduledTime) == false && mRunId == null) {
							mCurrentRunNumber = runNumber;
							mRunId = runId;
						}
					}
				}
				else if ( "RunId".equals(tagName)) {
					runId = xpp.nextText();
				}
				else if ( "Run".equals(tagName)) {
					// The first attribute must be numeric, or the whole parse throws.
					runNumber = Integer.valueOf(xpp.getAttributeValue(0));
				}
				break;
			// Do Nothing (Ignore Other Events)
			case XmlPullParser.END_TAG:
			case XmlPullParser.TEXT:
			case XmlPullParser.START_DOCUMENT:
			case XmlPullParser.END_DOCUMENT:
			}
			eventType = xpp.next();
		}
	}
	private boolean IsOnRunningDay( int dayOfWeek ) {
		
		// Given the day mapping below, bit 0 is Monday and bit 6 is Sunday. Example: mask 65 (1 +
		// 64) runs on Monday and Sunday.
		final int[] WEEKFLAG = { 1, 2, 4, 8, 16, 32, 64 };
		ArrayList<Integer> runningDay = new ArrayList<Integer>();
		for (int i = 0; i < WEEKFLAG.length; i++) {
			if ((WEEKFLAG[i] & dayOfWeek) != 0) {
				runningDay.add(i);
			}
		}
		Calendar currentDate	= BusUtil.getInstance().mUserCustomCalendar;
		// Calendar counts Sunday as 1, so it is moved to 8. day - 2 then gives Monday 0 through
		// Sunday 6.
		int 	 day			= (currentDate.get(Calendar.DAY_OF_WEEK) == 1) ? 8 : currentDate.get(Calendar.DAY_OF_WEEK);
		return runningDay.contains(day-2);
	}
	 // Note : Only For Same Time Zone
	private boolean IsPassedSchedulTime(String scheduledTime) {

		// Stays false when the user date is not today, or when the time is not in "HH:mm" form.
		boolean isPassed = false;
		
		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));

		String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
		if(userCustomDate.equals(sdf.format(currentDate.getTime())) == true) {
			String hourMinute[] = scheduledTime.split(":");
			// Seconds and milliseconds come from a moment slightly after currentDate, so a time in
			// the current minute counts as not passed.
			Calendar scheduleCalendar = Calendar.getInstance();
			if(hourMinute.length == 2) {
				scheduleCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
				scheduleCalendar.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
				isPassed = scheduleCalendar.before(currentDate);
			}
		}
		
		return isPassed;
	}
	
	/**
	 * Today only. Walks the final stop's run numbers in key-set order and removes each run from
	 * every stop while its final-stop time is before now, stopping at the first run still on the
	 * way. Example: at 10:30 with final times {1:"09:50", 2:"10:40"}, run 1 is removed and the
	 * loop stops at run 2.
	 */
	private void RemovePassedRuns() {
		// For User Custom Date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
		String currentDate = sdf.format(Calendar.getInstance().getTime());
		String userCustomDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar.getTime());
		if(currentDate.equals(userCustomDate)==true && mRouteStopIds.size() > 0) {
			String finalStopsRouteStopId = mRouteStopIds.get(mRouteStopIds.size()-1);
			if(mScheduledTimes.size()>0 && mScheduledTimes.get(finalStopsRouteStopId).size() > 0) {
				Time currentTime = new Time();
				currentTime.timezone = Time.getCurrentTimezone();
				currentTime.setToNow();
				currentTime.second = 0;
				Object[] runNumberObjs = mScheduledTimes.get(finalStopsRouteStopId).keySet().toArray();
				for(int i=0; i<runNumberObjs.length; i++) {
					// Expects "HH:mm"; the two parts become the hour and minute of today's date.
					String sLast[] = (mScheduledTimes.get(finalStopsRouteStopId).get((Integer)runNumberObjs[i])).split(":");
					Time lastTime = new Time();
					lastTime.timezone = Time.getCurrentTimezone();

					lastTime.setToNow();
					lastTime.hour = Integer.parseInt(sLast[0]);
					lastTime.minute = Integer.parseInt(sLast[1]);
					lastTime.second = 0;
					
					// stop removing once a run has not yet reached the final stop
					if(lastTime.before(currentTime) == false)	
						break;
					else {
						for(Entry<String, HashMap<Integer, String> > entry : mScheduledTimes.entrySet()) {
							// The loop walks an array of run numbers taken beforehand, so these
							// removals don't disturb it.
							entry.getValue().remove((Integer)runNumberObjs[i]);
						}
					}
				}
			}
		}
	}
}
