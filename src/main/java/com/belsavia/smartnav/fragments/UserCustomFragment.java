/*
 * Lets the user pick a date, a bus route running that day, a stop on that route and one of the
 * stop's coming times, then starts an alarm service for the chosen run. Choosing a date starts a
 * background request for that day's routes, which are ordered by first departure and fill the
 * route spinner. Choosing a route starts a nearest-stop search and asks ScheduleUtil to load the
 * route's schedule, and the loaded stops fill the stop spinner. Selecting a stop builds the time
 * list from live estimates plus the remaining scheduled times, and a Handler rebuilds it every
 * minute once estimates arrive. The selected route, stop order, time and run number live in fields
 * shared by these callbacks and are read when the confirm button is pressed.
 */
package com.belsavia.smartnav.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.service.AlarmManagerService;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.ScheduleUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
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

/**
 * Implements the ScheduleUtil callback interface so that ScheduleUtil.LoadSchedule, which receives
 * mInstance, can report back through OnGetScheduleDate and OnUpdateEstimateTimes; constants such
 * as TimeZoneId and BusSystemId are used here without qualification.
 */
public class UserCustomFragment extends Fragment implements MainConstants, ScheduleUtil.GetScheduleCBFunction {
    private View mView = null;
    private ArrayList<String> mScheduleRouteId = new ArrayList<String>();
    private ArrayList<String> mScheduleRouteName = new ArrayList<String>();
    /**
     * Kept parallel to mScheduleRouteId: both lists hold the same routes in the same order, so a
     * route spinner position indexes either list. They are filled on the AsyncTask worker thread
     * and read on the UI thread.
     */
    private ArrayList<JSONObject> mScheduleRouteJSONObject = new ArrayList<JSONObject>();
    /**
     * Null until a route is chosen, and reset to null when the day has no service; the confirm
     * button does nothing while it is null.
     */
    private String mSelectedRouteId = null;
    /**
     * One-based stop order kept as a string; the matching stop spinner position is this value
     * minus one. It is null from a route change until the stop list is built.
     */
    private String mSelectedStopOrder = null;
    /**
     * Holds one of three kinds of text: a whole number of minutes from a live estimate, an "HH:mm"
     * scheduled time, or the stop-passed string. setAlarmService tells the first two apart with a
     * regex, and the confirm button rejects the third.
     */
    private String mSelectedScheduleTime = null;
    /**
     * -1 stands for no run selected.
     */
    private int mSelectedRunNumberId = -1;
    /**
     * The same object is stored in BusUtil.mUserCustomCalendar, so a date set here is what
     * GetRouteIdsByDateTime, IsPassedSchedulTime and setAlarmService read.
     */
    private Calendar mCalendar;

    /**
     * Parallel lists matching the schedule spinner entry by entry: the value behind each entry and
     * its run number. The spinner can still hold one placeholder entry while both lists are empty.
     */
    private ArrayList<String> mScheduleList;
    private ArrayList<Integer> mScheduleListToRunRunNumber;

    private ArrayAdapter<String>    mRouteSpinnerAdpater;
    private ArrayAdapter<String>    mStopSpinnerAdapter;
    private ArrayAdapter<String>    mScheduleSpinnerAdapter;
    /**
     * Passed to ScheduleUtil.LoadSchedule from inside anonymous listeners, where "this" would be
     * the listener rather than the fragment.
     */
    private UserCustomFragment      mInstance;

    /**
     * Holds the nearest stop order when GetNearestStop finishes before the stop list exists;
     * setStopSpinner consumes it and resets it to -1.
     */
    private int mNearestStopOrder = -1;
    /**
     * References to running tasks so that onDestroy can cancel them; GetRouteIdsByDateTime clears
     * its own reference once it finishes.
     */
    private  GetNearestStop mGetNearestStop = null;
    private  GetRouteIdsByDateTime mGetRouteIdsByDateTime = null;
    /**
     * Builds the view, wires the date field, the three spinners and the confirm button, and starts
     * the first route request using the current date and time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.user_custom, container, false);
        // Registers this fragment with SmartNav so other parts of the app can reach it, for
        // example through getSelectedStopOrder.
        SmartNav.setUserCustomFragment(this);
        mInstance = this;
        //Create DatePickerDialog
        EditText dateText = (EditText)mView.findViewById(R.id.user_custom_date_text);
        dateText.setOnClickListener(mDateTextClicked);

        //Create a Calendar info for update schedule info
        mCalendar = Calendar.getInstance();

        //Init current time
        BusUtil.getInstance().mUserCustomCalendar = mCalendar;
        // Dates are formatted in the TimeZoneId zone rather than the device zone, so the text
        // shown matches the zone used for the requests.
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        dateFormater.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
        ((EditText) mView.findViewById(R.id.user_custom_date_text)).setText(dateFormater.format(mCalendar.getTime()));

        //Create RouteSpinner into DropDown List
        Spinner spinner = (Spinner) mView.findViewById(R.id.RouteSpinner);
        spinner.setOnItemSelectedListener(mRouteSpinnerItemSelected);
        // The three adapters start empty; they are filled later on the UI thread by
        // initialRouteSpinner, setStopSpinner and setScheduleSpinner.
        mRouteSpinnerAdpater = new ArrayAdapter<String>(SmartNav.getContext(),R.layout.spinner_item);
        mRouteSpinnerAdpater.setDropDownViewResource(R.layout.spinner_dropdown_iten);
        spinner.setAdapter(mRouteSpinnerAdpater);

        //Render StopSpinner
        Spinner StopSpinner = (Spinner)mView.findViewById(R.id.StopSpinner);
        StopSpinner.setOnItemSelectedListener(mStopSpinnerItemSelected);
        mStopSpinnerAdapter = new ArrayAdapter<String>(SmartNav.getContext(),R.layout.spinner_item);
        mStopSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_iten);
        StopSpinner.setAdapter(mStopSpinnerAdapter);

        //Render ScheduleSpinner
        Spinner ScheduleSpinner = (Spinner)mView.findViewById(R.id.ScheduleSpinner);
        ScheduleSpinner.setOnItemSelectedListener(mScheduleSpinnerItemSelected);
        mScheduleSpinnerAdapter = new ArrayAdapter<String>(SmartNav.getContext(),R.layout.spinner_item);
        mScheduleSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_iten);
        ScheduleSpinner.setAdapter(mScheduleSpinnerAdapter);

        //Create Confirm btn on clicked
        Button ConfirmBtn = (Button)mView.findViewById(R.id.user_custom_confirmbtn);
        ConfirmBtn.setOnClickListener(mConfirmBtnClick);

        // mCalendar still holds the current time here, so the first request asks for routes from
        // now on, not from midnight.
        mGetRouteIdsByDateTime = new GetRouteIdsByDateTime();
        mGetRouteIdsByDateTime.execute();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Cancels background work and the repeating timer so that none of them touch the view after
     * the fragment is gone; a cancelled AsyncTask does not run onPostExecute.
     */
    @Override
    public void onDestroy() {
        if(mGetNearestStop != null)
            mGetNearestStop.cancel(true);

        if(mGetRouteIdsByDateTime != null)
            mGetRouteIdsByDateTime.cancel(true);

        mUpdateScheduleTimeHandler.removeCallbacks(mTimerRun);
        super.onDestroy();
    }

    /**
     * Hiding stops the minute timer. Showing again refreshes the date text and restarts the timer
     * at once, but only when the chosen date is today in TimeZoneId and the schedule spinner
     * already holds times.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden) {
            mUpdateScheduleTimeHandler.removeCallbacks(mTimerRun);
        }
        else {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
            dateFormater.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
            ((TextView) mView.findViewById(R.id.user_custom_date_text)).setText(dateFormater.format(mCalendar.getTime()));
            if (dateFormater.format(mCalendar.getTime()).equals(dateFormater.format(now.getTime())) && !mScheduleSpinnerAdapter.isEmpty()) {
                mUpdateScheduleTimeHandler.post(mTimerRun);
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Called by ScheduleUtil once the schedule is loaded; it unregisters first so that one load
     * produces one stop list.
     */
    @Override
    public void OnGetScheduleDate() {
        ScheduleUtil.getInstance().UnRegisterCBFunction(this);
        setStopSpinner();
    }

    /**
     * Called by ScheduleUtil with new estimates. Removing pending callbacks before posting keeps a
     * single timer queued, and the next rebuild of times happens 60000 ms later.
     */
    @Override
    public void OnUpdateEstimateTimes(boolean isUpdate){
        ScheduleUtil.getInstance().UnRegisterCBFunction(this);
        setStopSpinner();
        mUpdateScheduleTimeHandler.removeCallbacks(mTimerRun);
        mUpdateScheduleTimeHandler.postDelayed(mTimerRun, 60000);
    }

    /**
     * Fetches the routes running on the chosen date and time, orders them, and fills the route
     * spinner. Results are passed through the shared route lists rather than the return value.
     */
    private class GetRouteIdsByDateTime extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            HttpClient httpclient = IoUtil.newHttpClient();
            // The previous date's routes are dropped, so that a failed request shows none.
            mScheduleRouteId.clear();
            mScheduleRouteName.clear();
            mScheduleRouteJSONObject.clear();

            // Prepare a request object
            HttpPost httppost = new HttpPost(
                    "http://203.0.113.10/BusService/Services/BusSrv.asmx/GetBusRoutesByDateTimeJson");

            // Execute the request
            HttpResponse response;
            // The body is sent as JSON, and the reply is read as JSON in ParseJsonData.
            httppost.setHeader("Content-Type", "application/json;charset=utf-8");
            try {
                // The body carries busSystemId and dateTime. The time is formatted as
                // yyyy-MM-dd'T'HH:mm in TimeZoneId with a literal Z appended, so a chosen time of
                // 14:05 ends in T14:05Z.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("busSystemId", BusSystemId);
                SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                dateFormater.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
                String Dtime;
                if(BusUtil.getInstance().mUserCustomCalendar != null) {
                    Dtime = dateFormater.format(BusUtil.getInstance().mUserCustomCalendar.getTime()) + "Z";
                }
                else
                {
                    // Used only when the shared calendar is unset; onCreateView sets it before the
                    // first request, so the shown flow takes the branch above.
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.HOUR, 0);
                    now.set(Calendar.MINUTE, 0);
                    Dtime = dateFormater.format(now.getTime()) + "Z";
                }
                jsonParam.put("dateTime",Dtime);
                HttpEntity bodyEntityPost = new StringEntity(jsonParam.toString(), "utf8");
                httppost.setEntity(bodyEntityPost);

                // The request runs synchronously on the AsyncTask worker thread.
                response = httpclient.execute(httppost);

                // Get hold of the response entity
                HttpEntity entity = response.getEntity();
                // Any exception below is logged and swallowed; the route lists then stay empty and
                // the spinner shows the no-service text.
                ParseJsonData(EntityUtils.toString(entity));
            }
            catch (ClientProtocolException e) {
                Log.e("nav", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            catch (IOException e){
                Log.e("nav", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread after the request; the reference is cleared so onDestroy does not
         * cancel a finished task.
         */
        @Override
        protected void onPostExecute(Void v) {
            initialRouteSpinner();
            mGetRouteIdsByDateTime = null;
        }

        /**
         * Expects
         * {"d":{"Err":{"Code","Message"},"RouteBasics":[{"RouteId","Runs":[{"StartTime":"HH:mm"}]}]}}.
         * A nonzero error code is logged and leaves the lists untouched; otherwise the routes are
         * sorted into the shared lists.
         */
        private void ParseJsonData(String jsonString) {
            try {
                JSONObject jsonobj = new JSONObject(jsonString);
                jsonobj = jsonobj.getJSONObject("d");

                if (jsonobj.getJSONObject("Err").getInt("Code") != 0) {
                    Log.e("nav", "Error Message : " + jsonobj.getJSONObject("Err").getString("Message"));
                    Log.e("nav", "Error Code : " + jsonobj.getJSONObject("Err").getString("Code"));
                } else {
                    // Cleared again here so a successful parse never appends to earlier results.
                    mScheduleRouteId.clear();
                    mScheduleRouteName.clear();
                    mScheduleRouteJSONObject.clear();
                    JSONArray jsonArray = jsonobj.getJSONArray("RouteBasics");
                    // Orders routes by the start time of their first run with an insertion sort.
                    // The first route is placed unconditionally; later non-eBus routes with at
                    // least one run go before the first placed route that starts later; routes
                    // whose name contains "eBus" are held back and added last in response order.
                    if (jsonArray.length() > 0) {

                        //Reorder RouteId by departure time
                        //Step 0 : Remove all eBus to temp eBusArray
                        ArrayList<JSONObject> eBusJSONObject = new ArrayList<JSONObject>();

                        //Step 1 : Add first route id
                        mScheduleRouteJSONObject.add(jsonArray.getJSONObject(0));
                        mScheduleRouteId.add(jsonArray.getJSONObject(0).getString("RouteId"));
                        // Route names come from BusUtil.mRouteNames keyed by RouteId; the "eBus"
                        // test relies on that map, not on the response.
                        HashMap<String, String> mRouteNames = BusUtil.getInstance().mRouteNames;
                        //Step 2 : Insert route id by starttime after first route id
                        for (int i = 1; i < jsonArray.length(); i++) {

                            JSONObject mJSONObj = jsonArray.getJSONObject(i);
                            if(mRouteNames.get(mJSONObj.getString("RouteId")).contains("eBus"))
                            {
                                eBusJSONObject.add(mJSONObj);
                            }
                            else {
                                // A non-eBus route with an empty Runs array is left out of both
                                // lists.
                                JSONArray arrayTime = mJSONObj.getJSONArray("Runs");
                                if (arrayTime.length() > 0) {

                                    int time_insert_point = mScheduleRouteJSONObject.size();
                                    // A StartTime that does not split into exactly two parts
                                    // around ":" skips the route.
                                    String[] arrayTime_hr = arrayTime.getJSONObject(0).getString("StartTime").split(":");
                                    if(arrayTime_hr.length != 2)
                                        continue;
                                    // Both calendars start from the current moment, so they differ
                                    // only by the hour and minute set from the strings; the date
                                    // does not take part in the comparison.
                                    Calendar insertTime = Calendar.getInstance();
                                    insertTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(arrayTime_hr[0]));
                                    insertTime.set(Calendar.MINUTE, Integer.parseInt(arrayTime_hr[1]));
                                    // Scans the placed routes in order. Example: with placed first
                                    // runs 07:30 and 09:00, a route starting at 08:15 finds 09:00
                                    // later at j = 1 and is inserted there, giving 07:30, 08:15,
                                    // 09:00; if no placed route starts later, it goes at the end.
                                    for (int j = 0; j < mScheduleRouteJSONObject.size(); j++) {
                                        JSONArray routeTime = mScheduleRouteJSONObject.get(j).getJSONArray("Runs");
                                        String routeTime_hr[] = routeTime.getJSONObject(0).getString("StartTime").split(":");
                                        Calendar runTime = Calendar.getInstance();
                                        runTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(routeTime_hr[0]));
                                        runTime.set(Calendar.MINUTE, Integer.parseInt(routeTime_hr[1]));
                                        // The JSON object and its RouteId are inserted at the same
                                        // index just below, which keeps the two lists parallel.
                                        if (runTime.after(insertTime)) {
                                            time_insert_point = j;
                                            break;
                                        }
                                    }
                                    //Copy json object to list
                                    mScheduleRouteJSONObject.add(time_insert_point, jsonArray.getJSONObject(i));

                                    //Copy route id to list for using later
                                    mScheduleRouteId.add(time_insert_point, jsonArray.getJSONObject(i).getString("RouteId"));
                                }
                            }
                        }

                        //Final Step : insert eBus to end of list
                        mScheduleRouteJSONObject.addAll(eBusJSONObject);
                        // The eBus ids are appended in the same order as their JSON objects were
                        // added above, keeping the lists aligned.
                        for(int jj=0;jj<eBusJSONObject.size();jj++)
                        {
                            mScheduleRouteId.add(mScheduleRouteId.size(), eBusJSONObject.get(jj).getString("RouteId"));
                        }
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Finds the stop on the selected route that is closest to the device and selects it in the
     * stop spinner, or stores it until the stop list has been built.
     */
    private class GetNearestStop extends AsyncTask<Void, Void, Void> {
        /**
         * Stays -1 unless the reply contains at least one stop.
         */
        private int mStopOrder = -1;
        @Override
        protected Void doInBackground(Void...params) {

            // Reads the location on the worker thread, before building the request.
            double[] main_current_geo = getLocation();
            HttpClient httpclient = IoUtil.newHttpClient();

            // Prepare a request object
            HttpPost httppost = new HttpPost(
                    "http://203.0.113.10/BusService/Services/BusSrv.asmx/SpatialSearchBusStopsByRouteJson");

            // Execute the request
            HttpResponse response;
            httppost.setHeader("Content-Type", "application/json;charset=utf-8");
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("lat", main_current_geo[0]);
                jsonParam.put("lon", main_current_geo[1]);
                // radius is sent as 5000, and maxReturn of 1 means only the closest stop is
                // requested.
                jsonParam.put("radius", 5000);
                jsonParam.put("routeId", mSelectedRouteId);
                jsonParam.put("maxReturn", 1);
                HttpEntity bodyEntityPost = new StringEntity(jsonParam.toString(), "utf8");
                httppost.setEntity(bodyEntityPost);

                response = httpclient.execute(httppost);

                // Get hold of the response entity
                HttpEntity entity = response.getEntity();
                // Errors are logged and swallowed, leaving mStopOrder at -1 so onPostExecute does
                // nothing.
                ParseJsonData(EntityUtils.toString(entity));
            }
            catch (ClientProtocolException e) {
                Log.e("nav", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            catch (IOException e){
                Log.e("nav", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Stop orders are one-based, so order 4 maps to spinner position 3.
         */
        @Override
        protected void onPostExecute(Void v) {
            if(mStopOrder != -1) {
                // A non-null mSelectedStopOrder means setStopSpinner has already run for this
                // route, so the spinner can be moved now; otherwise the order is parked in
                // mNearestStopOrder for setStopSpinner to apply.
                if(mSelectedStopOrder != null)
                {
                    Spinner StopSpinner = (Spinner) mView.findViewById(R.id.StopSpinner);
                    // Selecting the position a spinner already shows does not fire its listener,
                    // so in that case the times are rebuilt directly; otherwise setSelection fires
                    // mStopSpinnerItemSelected, which rebuilds them.
                    if(StopSpinner.getSelectedItemPosition() == mStopOrder - 1)
                    {
                        // The stop stays selected, so its times are shown again in place.
                        mScheduleSpinnerAdapter.clear();
                        setScheduleSpinner();
                    }
                    else
                    StopSpinner.setSelection(mStopOrder - 1);
                }
                else
                    mNearestStopOrder = mStopOrder;
            }
        }

        /**
         * Returns {latitude, longitude} from the last known fix, without waiting for a new one.
         * When both providers are enabled the GPS fix overwrites the network fix; with no fix the
         * default coordinates are used.
         */
        private double[] getLocation()
        {
            double main_current_lon;
            double main_current_lat;
            double[] main_curretn_geo = null;
            LocationManager locationmanger = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
            if( locationmanger == null )
                return main_curretn_geo;

            Location mLocation = null;
            if (locationmanger.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                mLocation = locationmanger.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ;
            }
            if (locationmanger.isProviderEnabled(LocationManager.GPS_PROVIDER))  //如果GPS有開就更新location
            {
                mLocation = locationmanger.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if ( mLocation != null )
            {
                //location目前位置
                main_current_lon = mLocation.getLongitude() ; //經度
                main_current_lat = mLocation.getLatitude() ;  //緯度
            }
            else //Location unavailable, use a default position
            {
                main_current_lon = DefaultLongitude;//經度
                main_current_lat = DefaultLatitude;//緯度
            }

            main_curretn_geo = new double[]{main_current_lat,main_current_lon};
            return main_curretn_geo;
        }

        /**
         * Expects {"d":{"Err":{...},"Stops":[{"StopOrder":n}]}} and keeps only the first stop's
         * order.
         */
        private void ParseJsonData(String jsonString) {
            try {
                JSONObject jsonobj = new JSONObject(jsonString);
                jsonobj = jsonobj.getJSONObject("d");


                if (jsonobj.getJSONObject("Err").getInt("Code") != 0) {
                    Log.e("nav", "Error Message : " + jsonobj.getJSONObject("Err").getString("Message"));
                    Log.e("nav", "Error Code : " + jsonobj.getJSONObject("Err").getString("Code"));
                } else {
                    JSONArray mStops = jsonobj.getJSONArray("Stops");
                    if (mStops.length() < 1) {
                        Log.e("nav", "GetNearestStop Error : Get Empty Json Array");
                    } else {
                        mStopOrder = mStops.getJSONObject(0).getInt("StopOrder");
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a date picker seeded with the chosen date; Calendar.MONTH and the picker's month are
     * both zero-based, so no offset is applied.
     */
    private View.OnClickListener mDateTextClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(mView.getContext(), datePicker, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    };

    /**
     * Handles the callback only while the picker view is shown. The calendar is set to the chosen
     * day at 00:00, and then moved to the current hour and minute if that day is today, so the
     * request asks for routes from now on rather than the whole day.
     */
    private DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            if (view.isShown()) {
                Calendar now = Calendar.getInstance();
                mCalendar.set(Calendar.YEAR, selectedYear);
                mCalendar.set(Calendar.MONTH, selectedMonth);
                mCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);//reset time to 00:00
                mCalendar.set(Calendar.MINUTE, 0);

                SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
                dateFormater.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
                ((TextView)mView.findViewById(R.id.user_custom_date_text)).setText(dateFormater.format(mCalendar.getTime()));
                // For any other day the minute timer is stopped, since live estimates only apply
                // to today.
                if(dateFormater.format(mCalendar.getTime()).equals(dateFormater.format(now.getTime())))
                {
                    mCalendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                    mCalendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
                }
                else
                    mUpdateScheduleTimeHandler.removeCallbacks(mTimerRun);

                // Drops the previous route choice and republishes the calendar before clearing all
                // three spinners and fetching the new day's routes.
                BusUtil.getInstance().setSelectedRouteId(null);
                BusUtil.getInstance().mUserCustomCalendar = mCalendar;

                mRouteSpinnerAdpater.clear();
                mStopSpinnerAdapter.clear();
                mScheduleSpinnerAdapter.clear();
                mGetRouteIdsByDateTime = new GetRouteIdsByDateTime();
                mGetRouteIdsByDateTime.execute();
            }
        }
    };

    /**
     * Builds one label per route in mScheduleRouteJSONObject order, so each spinner position
     * matches mScheduleRouteId. The work is posted to the UI thread because adapters must change
     * there.
     */
    private void initialRouteSpinner(){
        //Update the route spinner on the main UI thread
        SmartNav.getMainActivity().runOnUiThread(new Runnable(){
            public void run(){
                mRouteSpinnerAdpater.clear();
                //if not found any route that running then return
                if(!mScheduleRouteJSONObject.isEmpty()) {
                    // Republishes the current route choice to BusUtil before the list is rebuilt.
                    BusUtil.getInstance().setSelectedRouteId(mSelectedRouteId);
                    String mRouteName = "";
                    HashMap<String, String> mRouteNames = BusUtil.getInstance().mRouteNames;
                    String mRouteId;
                    for (int i = 0; i < mScheduleRouteJSONObject.size(); i++) {
                        mRouteName = "";
                        try {
                            mRouteId = mScheduleRouteJSONObject.get(i).getString("RouteId");
                            // eBus routes show just their name; the others list every run's
                            // StartTime, then the departure text and the route name. Example: runs
                            // 07:00 and 12:30 on route R give "07:00, 12:30 " + departure text + "
                            // R" and a tab.
                            if(mRouteNames.get(mRouteId).contains("eBus")){
                                mRouteSpinnerAdpater.add(mRouteNames.get(mRouteId));
                                continue;
                            }
                            else {
                                JSONArray arrayTime = mScheduleRouteJSONObject.get(i).getJSONArray("Runs");
                                for (int j = 0; j < arrayTime.length(); j++) {
                                    JSONObject jsonobj_runs = arrayTime.getJSONObject(j);
                                    mRouteName += jsonobj_runs.getString("StartTime");
                                    if (j != arrayTime.length() - 1)
                                        mRouteName += ", ";
                                }

                                mRouteName += " " + getResources().getString(R.string.ui_bus_departure)+ " " + mRouteNames.get(mRouteId) + "\t";
                            }
                        } catch (JSONException e) {
                            // After a JSON error the partial label is still added at the line
                            // below, so label positions stay aligned with the route ids.
                            e.printStackTrace();
                        }
                        mRouteSpinnerAdpater.add(mRouteName);
                    }
                }
                else
                {
                    // With no routes the spinner holds a single no-service entry;
                    // mRouteSpinnerItemSelected sees mScheduleRouteId empty and only clears the
                    // other spinners.
                    BusUtil.getInstance().setSelectedRouteId(null);
                    mRouteSpinnerAdpater.add(mView.getContext().getResources().getString(R.string.ui_no_run_service));
                    mSelectedRouteId = null;
                }
            }
        });
    }

    /**
     * Returns -1 until a time with a run number is selected.
     */
    public int getSelectedRunNumberId(){
        return mSelectedRunNumberId;
    }

    /**
     * Returns the one-based stop order as a string, or null while no stop list is built for the
     * current route.
     */
    public String getSelectedStopOrder(){
        return mSelectedStopOrder;
    }

    /**
     * Positions follow ScheduleUtil.getStopOrders, the same order setStopSpinner used for the
     * labels, so the position picks the stop order directly.
     */
    private AdapterView.OnItemSelectedListener mStopSpinnerItemSelected= new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
            mScheduleSpinnerAdapter.clear();
            ArrayList<String> strScheduleStopOrders = ScheduleUtil.getInstance().getStopOrders();
            mSelectedStopOrder = strScheduleStopOrders.get(position);
            // The time lists are null until setScheduleSpinner first runs, hence the check before
            // clearing.
            if(mScheduleList != null) {
                mScheduleList.clear();
                mScheduleListToRunRunNumber.clear();
            }
            setScheduleSpinner();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Ignores selections while mScheduleList is empty, when the spinner only shows the stop-passed
     * placeholder; otherwise the position picks the value and its run number from the parallel
     * lists.
     */
    private AdapterView.OnItemSelectedListener mScheduleSpinnerItemSelected= new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
            if(!mScheduleList.isEmpty()) {
                mSelectedScheduleTime = mScheduleList.get(position);
                int selectedRunNumberId = -1;
                if(!mScheduleListToRunRunNumber.isEmpty()) {
                    selectedRunNumberId = mScheduleListToRunRunNumber.get(position);
                }
                mSelectedRunNumberId = selectedRunNumberId;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; mTimerRun is posted on it.
     */
    private Handler mUpdateScheduleTimeHandler = new Handler();
    /**
     * Rebuilds the time list for the selected stop, then posts itself again 60000 ms later. It
     * keeps repeating until removed in onDestroy, onHiddenChanged, onDateSet or
     * OnUpdateEstimateTimes.
     */
    private Runnable mTimerRun = new Runnable() {

        @Override
        public void run() {
            if(mSelectedStopOrder != null) {
                if(mScheduleList != null) {
                    mScheduleList.clear();
                    mScheduleListToRunRunNumber.clear();
                    mScheduleSpinnerAdapter.clear();
                }
                setScheduleSpinner();
            }

            mUpdateScheduleTimeHandler.postDelayed(this, 60000);
        }
    };

    /**
     * Builds the time list for the selected stop from two sources: live estimates per run first,
     * then the remaining scheduled times per run. The display text goes to the spinner; the raw
     * value and run number go to the parallel lists, and the first entry becomes the default
     * selection.
     */
    @SuppressWarnings("unchecked")
    private void setScheduleSpinner(){
        ScheduleUtil mSchdUtilObj = ScheduleUtil.getInstance();
        // The route-stop id is looked up by zero-based index, so stop order 1 maps to index 0.
        String RouteStopId = mSchdUtilObj.getRouteStopIdByIndex(Integer.valueOf(mSelectedStopOrder) - 1);

        HashMap<Integer, String> schedule = null;
        // The schedule is cloned because estimated runs are removed from it below, and that
        // removal must not change ScheduleUtil's copy.
        if(mSchdUtilObj.getScheduleByRouteStopId(RouteStopId) != null)
            schedule = (HashMap<Integer, String>)mSchdUtilObj.getScheduleWithRunNumberByRouteStopId(RouteStopId).clone();

        // Estimates are keyed by stop order and then by run number, giving minutes until arrival.
        ConcurrentHashMap<Integer, HashMap<Integer, Integer>> estimateTimes = mSchdUtilObj.getEstimateWithRunNumber();
        HashMap<Integer, Integer> mEstimateTimeHash = null;
        if(estimateTimes != null && estimateTimes.containsKey(Integer.valueOf(mSelectedStopOrder)))
            mEstimateTimeHash = estimateTimes.get(Integer.valueOf(mSelectedStopOrder));
        mScheduleList = new ArrayList<String>();
        ArrayList<String> radioShowList = new ArrayList<String>();
        mScheduleListToRunRunNumber = new ArrayList<Integer>();

        // Each estimated run is shown as minutes, or "< 1" when under one minute. If the run's
        // running index equals this stop, a value of 1 or less shows the arrival text instead.
        // mScheduleList keeps the raw minutes as digits, which setAlarmService reads as an
        // estimate.
        if(mEstimateTimeHash != null){
            //Compute estimate time to the bus remain minute
            for(Map.Entry<Integer, Integer> entry:mEstimateTimeHash.entrySet()){
                if(Integer.valueOf(mSelectedStopOrder) != ScheduleUtil.getInstance().getOnRunningScheduleIndex(entry.getKey())) {
                    if(entry.getValue() >=1)
                        radioShowList.add(entry.getValue() + getResources().getString(R.string.ui_mins));
                    else
                        radioShowList.add("< 1" + getResources().getString(R.string.ui_mins));
                }
                else {
                    if(entry.getValue() <= 1)
                        radioShowList.add(getResources().getString(R.string.ui_arrival));
                    else
                        radioShowList.add(entry.getValue() + getResources().getString(R.string.ui_mins));
                }
                // Both parallel lists grow by one per estimate, and the run is then dropped from
                // the schedule so it is not listed twice.
                mScheduleList.add(String.valueOf(entry.getValue()));
                mScheduleListToRunRunNumber.add(entry.getKey());

                //Remove estimate time to schedule list for show running minute on stopspinner
                if(schedule != null && schedule.containsKey(entry.getKey()))
                    schedule.remove(entry.getKey());
            }
        }

        // Scheduled runs are appended in the map's iteration order, which HashMap does not define,
        // so they are not sorted by time.
        if(schedule != null) {
            //Add schedule to last
            for (Map.Entry<Integer, String> entry : schedule.entrySet()) {
                // A time already past today shows the stop-passed text when any estimates exist
                // for the route, and the plain time when none do.
                if (IsPassedSchedulTime(entry.getValue())) {
                    // Schedule time already passed: show stop passed while any estimate exists
                    if (estimateTimes != null && !estimateTimes.isEmpty()) {
                        mScheduleList.add(mView.getContext().getResources().getString(R.string.ui_stoppassed));
                        radioShowList.add(mView.getContext().getResources().getString(R.string.ui_stoppassed));
                    }
                    else {
                        mScheduleList.add(entry.getValue());
                        radioShowList.add(entry.getValue());
                    }
                }
                else {
                    // An entry already holding the stop-passed text is kept as is.
                    if(entry.getValue().equals(getResources().getString(R.string.ui_stoppassed)))
                    {
                        mScheduleList.add(entry.getValue());
                        radioShowList.add(entry.getValue());
                    }
                    else {
                        // The current run with a live estimate is shown as passed here, since that
                        // run's arrival comes from the estimate list instead.
                        if (entry.getKey().equals(ScheduleUtil.getInstance().getCurrentRunNumber()) && ScheduleUtil.getInstance().getEstimateTimeByRunNumberId(entry.getKey()) != null) {
                            mScheduleList.add(mView.getContext().getResources().getString(R.string.ui_stoppassed));
                            radioShowList.add(mView.getContext().getResources().getString(R.string.ui_stoppassed));
                        } else {
                            mScheduleList.add(entry.getValue());
                            radioShowList.add(entry.getValue());
                        }
                    }
                }
                // Each scheduled entry adds its run number, so both lists stay parallel with the
                // displayed entries.
                mScheduleListToRunRunNumber.add(entry.getKey());
            }
        }
        //no correct time(passed schedule time) into list
        if(radioShowList.size() <= 0) {
            // Only the displayed list gets the placeholder, so mScheduleList stays empty,
            // mSelectedScheduleTime becomes null, and confirming does nothing.
            radioShowList.add(mView.getContext().getResources().getString(R.string.ui_stoppassed));
        }
        // Adapter changes are posted to the UI thread, because this method can also be reached
        // from ScheduleUtil callbacks.
        SmartNav.getMainActivity().runOnUiThread(new Runnable(){
            public void run(){
                for(int i=0;i<radioShowList.size();i++) {
                    mScheduleSpinnerAdapter.add(radioShowList.get(i));
                }
                mScheduleSpinnerAdapter.notifyDataSetChanged();
                Spinner ScheduleSpinner = (Spinner)mView.findViewById(R.id.ScheduleSpinner);
                ScheduleSpinner.setSelection(0);
            }
        });

        // The default selection is set directly, since setSelection(0) does not fire the listener
        // when position 0 is already selected.
        if(mScheduleList.size() >= 1)
            mSelectedScheduleTime = mScheduleList.get(0);
        else
            mSelectedScheduleTime = null;

        if(mScheduleListToRunRunNumber.size() >= 1)
            mSelectedRunNumberId = mScheduleListToRunRunNumber.get(0);
        else
            mSelectedRunNumberId = -1;
    }

    /**
     * With no routes only the other spinners are cleared. Otherwise it resets the stop and run,
     * starts the nearest-stop search and the schedule load, and locks the route spinner until
     * setStopSpinner unlocks it.
     */
    private AdapterView.OnItemSelectedListener mRouteSpinnerItemSelected= new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if(mScheduleRouteId.isEmpty()) {
                mStopSpinnerAdapter.clear();
                mScheduleSpinnerAdapter.clear();
            }
            else {
                mSelectedStopOrder = null;
                mSelectedRunNumberId = -1;
                String selectedRoute = mScheduleRouteId.get(position);
                mSelectedRouteId = selectedRoute;
                //Get nearest stop id, and get update stopSpinner
                mNearestStopOrder = -1;
                // The nearest-stop search runs in parallel with the schedule load; whichever
                // finishes second applies the nearest stop.
                mGetNearestStop = new GetNearestStop();
                mGetNearestStop.execute();
                BusUtil.getInstance().setSelectedRouteId(mSelectedRouteId);
                mStopSpinnerAdapter.clear();
                mScheduleSpinnerAdapter.clear();
                mStopSpinnerAdapter.notifyDataSetChanged();

                Spinner routeSpinner = (Spinner) mView.findViewById(R.id.RouteSpinner);
                routeSpinner.setClickable(false);
                // Hides the other schedule fragment's list while the new route's data loads.
                if(SmartNav.getScheduleFragment() != null)
                    SmartNav.getScheduleFragment().InVisibleScheduleList();
                // A true result fills the stops at once; otherwise they are filled only when one
                // of the ScheduleUtil callbacks above calls setStopSpinner.
                if(ScheduleUtil.getInstance().LoadSchedule(mInstance, selectedRoute))
                    setStopSpinner();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            Log.i("nav", "onNothingSelected");
        }
    };

    /**
     * Fills the stop spinner with labels of stop order and name, such as "3" followed by the stop
     * name, then selects the nearest stop if GetNearestStop already found one, or falls back to
     * stop order 1. If ScheduleUtil returns no stops, nothing is posted and the route spinner
     * stays locked.
     */
    private void setStopSpinner(){
        ArrayList<String> stopName = ScheduleUtil.getInstance().getStopNames();
        //Add route id into list for later get schedule use
        ArrayList<String> stopOrder = ScheduleUtil.getInstance().getStopOrders();
        if(stopName != null && stopOrder != null) {
            SmartNav.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < stopName.size(); i++)
                        mStopSpinnerAdapter.add(String.valueOf(stopOrder.get(i)) + " " +stopName.get(i));

                    mStopSpinnerAdapter.notifyDataSetChanged();

                    //Default update nearest location
                    if(mNearestStopOrder != -1){
                        // Uses the same one-based to zero-based mapping and same-position check as
                        // GetNearestStop.onPostExecute.
                        mSelectedStopOrder = String.valueOf(mNearestStopOrder);
                        Spinner StopSpinner = (Spinner) mView.findViewById(R.id.StopSpinner);
                        if(StopSpinner.getSelectedItemPosition() == Integer.valueOf(mSelectedStopOrder)-1)
                        {
                            mScheduleSpinnerAdapter.clear();
                            setScheduleSpinner();
                        }
                        else
                            StopSpinner.setSelection(Integer.valueOf(mSelectedStopOrder)-1);

                        mNearestStopOrder = -1;
                    }
                    else
                        mSelectedStopOrder = "1";//Set the first element to selected stop order
                    // Unlocks the route spinner that mRouteSpinnerItemSelected locked.
                    Spinner routeSpinner = (Spinner) mView.findViewById(R.id.RouteSpinner);
                    routeSpinner.setClickable(true);
                }
            });
        }

    }

    /**
     * Starts the alarm only when the lead-minutes field is filled, a route and stop are chosen,
     * and the selected time is neither missing nor the stop-passed text.
     */
    private View.OnClickListener mConfirmBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userInputText = ((TextView)mView.findViewById(R.id.user_input_text)).getText().toString();
            if(!userInputText.equals("") && userInputText != null && mSelectedRouteId != null && mSelectedStopOrder != null && mSelectedScheduleTime != null && !mSelectedScheduleTime.equals(getResources().getString(R.string.ui_stoppassed)) )
                setAlarmService(mSelectedScheduleTime, mSelectedRunNumberId);
        }
    };

    /**
     * Packs the selected route, stop, run and lead minutes into an intent for AlarmManagerService.
     * The date string lets the service rebuild the day.
     */
    private void setAlarmService(String selectedScheduleTime, int selectedRunNumberId) {
        ScheduleUtil mSchdUtilObj = ScheduleUtil.getInstance();
        String EarlyMins = ((TextView) mView.findViewById(R.id.user_input_text)).getText().toString();

        Intent alarmserviceintent = new Intent(mView.getContext(), AlarmManagerService.class);
        alarmserviceintent.putExtra("IsRunningRoute", mSchdUtilObj.IsOnRunningRoute());

        alarmserviceintent.putExtra("StopOrder", mSelectedStopOrder);
        alarmserviceintent.putExtra("RouteName", mSchdUtilObj.getRouteName());
        alarmserviceintent.putExtra("StopName", mSchdUtilObj.getStopNameByStopOrder(mSelectedStopOrder));
        alarmserviceintent.putExtra("EarlyMins", EarlyMins);
        alarmserviceintent.putExtra("RunId", mSchdUtilObj.getRunId());
        alarmserviceintent.putExtra("RouteId", BusUtil.getInstance().mSelectedRouteId);
        alarmserviceintent.putExtra("NotifyMsg", mView.getContext().getResources().getString(R.string.ui_alarm_notify_message));
        alarmserviceintent.putExtra("RunNumberId", selectedRunNumberId);
        alarmserviceintent.putExtra("TimeZoneId", TimeZoneId);
        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        dateFormater.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
        // The date is formatted in TimeZoneId, like the dates shown and sent elsewhere in this
        // fragment.
        alarmserviceintent.putExtra("Calendar", dateFormater.format(BusUtil.getInstance().mUserCustomCalendar.getTime()));

        // Estimate values are stored as digit strings and scheduled times as "HH:mm", so "7" is
        // sent as EstimateTime 7 and "08:45" as ScheduleTime.
        if(selectedScheduleTime.matches("[-+]?\\d+(\\.\\d+)?")) //If it is number, so it is estimate time
            alarmserviceintent.putExtra("EstimateTime", Integer.valueOf(selectedScheduleTime));
        else
            alarmserviceintent.putExtra("ScheduleTime", selectedScheduleTime);

        mView.getContext().startService(alarmserviceintent);

        Toast.makeText(mView.getContext(), mView.getContext().getResources().getString(R.string.ui_click_cancel_alarm), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when the chosen day is today in TimeZoneId and an "HH:mm" time falls
     * before now. Example: at 10:20 today, "10:15" gives true and "10:30" false; any other day, or
     * text without exactly one colon such as the stop-passed string, gives false.
     */
    private boolean IsPassedSchedulTime(String SchedulTime){
        boolean result = false;

        Calendar now = Calendar.getInstance();

        SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
        dateFormater.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
        String userCustomDate = dateFormater.format(BusUtil.getInstance().mUserCustomCalendar.getTime());

        if(userCustomDate.equals(dateFormater.format(now.getTime()))) {
            String[] str = SchedulTime.split(":");
            Calendar mSetTime = Calendar.getInstance();
            if(str.length == 2) {
                mSetTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str[0]));
                mSetTime.set(Calendar.MINUTE, Integer.parseInt(str[1]));
                if (mSetTime.before(now))
                    result = true;
            }
        }
        return result;
    }
}
