/*
 * Lists the stops of the selected bus route, showing each stop's order, name and a time text. The
 * times come from the shared ScheduleUtil schedules and estimates for the selected run number. The
 * fragment passes itself to ScheduleUtil.LoadSchedule as the callback. When that returns true it
 * builds the list at once; otherwise it waits for OnGetScheduleDate or OnUpdateEstimateTimes to
 * rebuild or refresh it. setStopsListView stores a first time text per row and settles the run
 * number, while StopListAdapter.getView recomputes the time text from live estimates on every
 * draw. Hiding the fragment unregisters it from ScheduleUtil and showing it loads again; clicking
 * a row opens a PoiDialogFragment for that stop.
 */
package com.belsavia.smartnav.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.utils.BusUtil;
import com.belsavia.smartnav.utils.ScheduleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ScheduleFragment extends Fragment implements MainConstants,
		ScheduleUtil.GetScheduleCBFunction {
	/** The view to show schedule */
	private ListView mListView;
	private ScheduleUtil mScheduleUtil;
	/**
	 * Stays -1 until setStopsListView reads the user's selection; getView and the estimate lookups
	 * use this id.
	 */
	private int mSelectedRunNumberId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("nav", "ScheduleFragment onCreateView");

		// inflat schedule_view.xml as all schedule show view
		View scheduleView = inflater.inflate(R.layout.schedule_view, container,
				false);

		mListView = (ListView) scheduleView.findViewById(R.id.stopsList);
		// add listener to process
		mListView.setOnItemClickListener(mListItemClicklistener);
		// register this fragment with the main activity
		SmartNav.setScheduleFragment(this);

		mScheduleUtil = ScheduleUtil.getInstance();

		// A true result is treated as data already available; otherwise the list stays empty until
		// a callback arrives.
		if (mScheduleUtil.LoadSchedule(this,
				BusUtil.getInstance().mSelectedRouteId))
			setStopsListView();
		else {
			// When bus stop list is loading, show warning to user.
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getString(
							R.string.ui_wait_for_loading), Toast.LENGTH_LONG)
					.show();
		}

		return scheduleView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onDestroy() {

		mScheduleUtil.onDetach();
		Log.i("nav", "ScheduleFragment onDetach");
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// On becoming visible the route may have changed, so the schedule is loaded again. If it
		// is not ready, the adapter is cleared so no stale stops stay on screen.
		if (!hidden) {
			if (mScheduleUtil.LoadSchedule(this,
					BusUtil.getInstance().mSelectedRouteId)) {
				setStopsListView();
			} else
				mListView.setAdapter(null);
		}
		else {
			// While hidden, the fragment is unregistered so ScheduleUtil callbacks no longer
			// rebuild an invisible list.
			mScheduleUtil.UnRegisterCBFunction(this);
		}
		super.onHiddenChanged(hidden);
	}

	public void InVisibleScheduleList() {
		mListView.setAdapter(null);
	}

	private class StopListAdapter extends SimpleAdapter {
		private List<Map<String, Object>> itemList;
		private Context mContext;
		/**
		 * Returned by areAllItemsEnabled; true unless setItemClickable changes it.
		 */
		private boolean mIsItemClickable = true;

		@SuppressWarnings("unchecked")
		public StopListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			// The cast holds for the list setStopsListView builds, whose maps hold String values;
			// getView reads them back as CharSequence.
			itemList = (List<Map<String, Object>>) data;
			mContext = context;
		}

		public void setItemClickable(boolean clickable) {
			mIsItemClickable = clickable;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mIsItemClickable;
		}

		class ViewHolder {
			TextView StopOrder;
			TextView StopName;
			TextView ScheduleTime;
		}

		/**
		 * Reuses row views through a ViewHolder in the view tag. Order and name come from the
		 * stored rows, but the time text is rebuilt on each call from ScheduleUtil. Estimate maps
		 * are keyed by the 1-based stop number, so row 0 looks up key 1.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.schedule_list_row, null);

				holder = new ViewHolder();
				holder.StopOrder = (TextView) convertView
						.findViewById(R.id.stop_number);
				holder.StopName = (TextView) convertView
						.findViewById(R.id.stop_name);
				holder.ScheduleTime = (TextView) convertView
						.findViewById(R.id.schedule_Time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// set the stop order and name of the row
			holder.StopOrder.setText((CharSequence) itemList.get(position).get(
					"Order"));
			holder.StopName.setText((CharSequence) itemList.get(position).get(
					"Name"));

			HashMap<Integer, ArrayList<Integer>> times = mScheduleUtil
					.getEstimateTimeByRunNumberId(mSelectedRunNumberId);

			String routeStopId = mScheduleUtil.getRouteStopIdByIndex(position);

			// Reset on every call because recycled rows keep the color they had before; only the
			// estimate branch changes it.
			int color = Color.BLACK;

			int onRunningScheduleIndex = mScheduleUtil
					.getOnRunningScheduleIndex(mSelectedRunNumberId);

			// With no schedule times and no estimates at all, the text stored by setStopsListView
			// is shown.
			if (mScheduleUtil.getScheduleTimes() == null && times == null) {
				holder.ScheduleTime.setText((CharSequence) itemList.get(
						position).get("Schedule_Time"));
			} else if (mScheduleUtil.getScheduleByRouteStopId(routeStopId) == null && times != null && !times.containsKey(position + 1)) {
				holder.ScheduleTime.setText(getResources().getString(
						R.string.ui_no_run_service));
			} else if (times != null && times.containsKey(position + 1)) {
				String strTime = "";
				ArrayList<Integer> mins = times.get(position + 1);

				if (mins != null) {

					// Only the first minute value is shown. For example, [1] at the stop equal to
					// onRunningScheduleIndex shows the arrival text, [1] elsewhere shows "< 1"
					// plus the minutes text, and [5] shows "5" plus the minutes text.
					if (mins.get(0) <= 1) {
						if (position + 1 == onRunningScheduleIndex)
							strTime += getResources().getString(
									R.string.ui_arrival)
									+ " ";
						else
							strTime += "< 1"
									+ getResources().getString(R.string.ui_mins)
									+ " ";
					} else
						strTime += mins.get(0)
								+ getResources().getString(R.string.ui_mins)
								+ " ";
				}
				
				// The estimate row for the stop equal to onRunningScheduleIndex is drawn in red.
				if (position + 1 == onRunningScheduleIndex)
					color = Color.RED;

				holder.ScheduleTime.setText(strTime);
			} else if (position + 1 < onRunningScheduleIndex && mSelectedRunNumberId == ScheduleUtil.getInstance().getCurrentRunNumber()) {
				holder.ScheduleTime.setText(R.string.ui_stoppassed);
			} else {
				// Shows the scheduled time of the selected run at this stop, or the passed text
				// when that run has no entry here.
				HashMap<Integer, String> runNumberSche = mScheduleUtil.getScheduleWithRunNumberByRouteStopId(routeStopId);
				if (runNumberSche.containsKey(mSelectedRunNumberId))
					holder.ScheduleTime.setText(runNumberSche.get(mSelectedRunNumberId));
				else
					holder.ScheduleTime.setText(R.string.ui_stoppassed);
			}

			holder.ScheduleTime.setTextColor(color);

			return convertView;
		}

	}

	// when a stop row is clicked, show its details
	private AdapterView.OnItemClickListener mListItemClicklistener = new AdapterView.OnItemClickListener() {
		/**
		 * Callback method to be invoked when an item in this AdapterView has
		 * been clicked. <p> Implementers can call getItemAtPosition(position)
		 * if they need to access the data associated with the selected item.
		 * 
		 * @param parent
		 *            The AdapterView where the click happened.
		 * @param view
		 *            The view within the AdapterView that was clicked (this
		 *            will be a view provided by the adapter)
		 * @param position
		 *            The position of the view in the adapter.
		 * @param id
		 *            The row id of the item that was clicked.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The method stops early only when both the route stop ids and the estimate times are
			// null.
			if (mScheduleUtil.getRouteStopIds() == null
					&& mScheduleUtil.getEstimateTime() == null)
				return;

			// SimpleAdapter reports a row's position as its id, so id indexes the same route-stop
			// and order lists the rows were built from.
			String routeStopId = mScheduleUtil.getRouteStopIds().get((int) id);
			ArrayList<String> stopOrders = mScheduleUtil.getStopOrders();

			TextView textView = (TextView) view
					.findViewById(R.id.schedule_Time);
			String time_text = textView.getText().toString();

			// The choice is made by comparing the row's displayed text with the string resources.
			// Rows showing the no-service text open nothing.
			if (time_text.equals(getResources().getString(
					R.string.ui_no_run_service)))
				return;

			HashMap<String, ArrayList<String>> schedules = mScheduleUtil
					.getScheduleTimes();

			// A passed stop opens details only if the stop has an entry in the schedule times.
			if (time_text.equals(getResources().getString(R.string.ui_stoppassed))
					&& (schedules == null || !schedules.containsKey(routeStopId)))
				return;

			PoiDialogFragment myDialog = new PoiDialogFragment();
			Bundle data = new Bundle();
			data.putInt(PoiCategory, POI_BUS_STOP);
			data.putString(StopOrder, stopOrders.get((int) id));
			data.putString("RouteStopId", routeStopId);
			myDialog.setArguments(data);
			myDialog.show(getFragmentManager(), "");
		}
	};

	/**
	 * Builds one row map per stop. An estimate for the 1-based stop number wins over the schedule,
	 * and the schedule for the selected run wins over a fallback run. The selected run number is
	 * read before the null check, so it is updated even when the method returns without building a
	 * list.
	 */
	private void setStopsListView() {
		ArrayList<HashMap<String, String>> lItem = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> newItem;
		ArrayList<String> stopNames = mScheduleUtil.getStopNames();
		ArrayList<String> stopOrders = mScheduleUtil.getStopOrders();
		ArrayList<String> routeStopIds = mScheduleUtil.getRouteStopIds();
		HashMap<String, HashMap<Integer, String>> schedules = mScheduleUtil
				.getScheduleTimeWithRunNumber();
		mSelectedRunNumberId = SmartNav.getUserCustomFragment()
				.getSelectedRunNumberId();
		HashMap<Integer, ArrayList<Integer>> estimates = mScheduleUtil
				.getEstimateTimeByRunNumberId(mSelectedRunNumberId);

		if (stopNames == null || stopOrders == null || routeStopIds == null)
			return;

		// MAX_VALUE marks that no fallback run has been chosen yet. The first stop lacking the
		// selected run picks the smallest run key, and later stops reuse it.
		int currentRunNumberId = Integer.MAX_VALUE;

		for (int i = 0; i < stopNames.size(); i++) {
			newItem = new HashMap<String, String>();
			newItem.put("Order", stopOrders.get(i));
			newItem.put("Name", stopNames.get(i));

			HashMap<Integer, String> runNumberSche = null;
			String routeStopId = routeStopIds.get(i);

			if (schedules == null && estimates == null)
				newItem.put("Schedule_Time",
						getResources().getString(R.string.ui_no_run_service));
			else if (estimates != null && estimates.containsKey((i + 1))) {
				// The first value of the estimate list is shown as the minute count.
				ArrayList<Integer> needtime = estimates.get((i + 1));
				newItem.put(
						"Schedule_Time",
						"" + needtime.get(0)
								+ getResources().getString(R.string.ui_mins));
			} else if (schedules != null) {
				if (schedules.get(routeStopId) != null) {
					if (schedules.get(routeStopId).size() > 0) {
						runNumberSche = schedules.get(routeStopId);
						if (runNumberSche.containsKey(mSelectedRunNumberId))
							newItem.put("Schedule_Time",
									runNumberSche.get(mSelectedRunNumberId));
						else {
							if (currentRunNumberId == Integer.MAX_VALUE) {
								// fall back to the smallest run number of this stop
								Object[] runcumberkeys = runNumberSche
										.keySet().toArray();
								// For example, keys {7, 3, 5} give 3.
								for (int j = 0; j < runcumberkeys.length; j++) {
									if ((Integer) runcumberkeys[j] < currentRunNumberId)
										currentRunNumberId = (Integer) runcumberkeys[j];
								}
								// Switching the selected run here makes later stops and getView
								// use the fallback run from now on.
								mSelectedRunNumberId = currentRunNumberId;
							}
							newItem.put("Schedule_Time",
									runNumberSche.get(currentRunNumberId));
						}

					}
					else
						newItem.put("Schedule_Time",
								getResources().getString(
										R.string.ui_no_run_service));
				}
				else {
					newItem.put("Schedule_Time",
							getResources().getString(R.string.ui_no_run_service));
				}
			} else
				newItem.put("Schedule_Time",
						getResources().getString(R.string.ui_no_run_service));

			lItem.add(newItem);
		}

		SimpleAdapter adpater = new StopListAdapter(getActivity(), lItem,
				R.layout.schedule_list_row, new String[] { "Order", "Name",
						"Schedule_Time" }, new int[] { R.id.stop_number,
						R.id.stop_name, R.id.schedule_Time });
		mListView.setAdapter(adpater);

		// Stop orders are 1-based, so 1 is subtracted to get the row position. The offset places
		// that row half the list's height from the top.
		String selectedStopOrder = SmartNav.getUserCustomFragment().getSelectedStopOrder();
		if (selectedStopOrder != null)
			mListView.setSelectionFromTop(Integer.valueOf(selectedStopOrder) - 1,
					mListView.getHeight() / 2);
	}

	/**
	 * Returns true only when the user's chosen date equals today, both formatted in the TimeZoneId
	 * zone, and strTime is "HH:mm" earlier than now. For example, "08:30" checked at 09:00 on that
	 * day gives true. Any other day or format gives false.
	 */
	private boolean IsPassedSchedulTime(String strTime) {
		boolean Passed = false;

		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setTimeZone(TimeZone.getTimeZone(TimeZoneId));
		String strSelectDate = sdf.format(BusUtil.getInstance().mUserCustomCalendar
				.getTime());
		String strNowDate = sdf.format(now.getTime());

		if (strSelectDate.equals(strNowDate)) {
			String[] strTimes = strTime.split(":");
			// The calendar starts at the current instant, so only the hour and minute are
			// replaced; date, seconds and milliseconds stay as now.
			Calendar schedulTime = Calendar.getInstance();

			if (strTimes.length == 2) {
				schedulTime.set(Calendar.HOUR_OF_DAY,
						Integer.parseInt(strTimes[0]));
				schedulTime.set(Calendar.MINUTE, Integer.parseInt(strTimes[1]));
				if (schedulTime.before(now))
					Passed = true;
				else
					Passed = false;
			}
		}

		return Passed;
	}

	@Override
	public void OnGetScheduleDate() {
		// The rebuild sets a new adapter on the ListView, so it is posted to the UI thread.
		SmartNav.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				setStopsListView();
			}
		});

	}

	@Override
	public void OnUpdateEstimateTimes(boolean resetSchedule) {
		// With resetSchedule and an existing adapter, only a redraw is needed, because getView
		// re-reads the estimates. Otherwise the rows are rebuilt so their stored times and run
		// number are recomputed.
		if (resetSchedule) {
			if (mListView.getAdapter() != null) {
				SimpleAdapter adapter = (SimpleAdapter) mListView.getAdapter();
				adapter.notifyDataSetChanged();
			} else {
				setStopsListView();
			}
		} else
			setStopsListView();
	}

}
