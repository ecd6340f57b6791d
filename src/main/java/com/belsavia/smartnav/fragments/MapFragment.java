/*
 * Builds the map screen and keeps bus data updates tied to its visibility. onCreateView inflates
 * the map layout, adds a text fragment and a button fragment over it under fixed tags, and hands
 * both to SmartNav. onHiddenChanged requests the route and bus GPS icons when shown and stops GPS
 * icon updates when hidden.
 */
package com.belsavia.smartnav.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;

public class MapFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.map_view, container, false);

		// add text at top, unless the system restored it with the activity
		TextFragment textFragment = (TextFragment) getFragmentManager().findFragmentByTag("map_text");
		// After the activity is recreated the fragment manager restores fragments by tag, so
		// adding only on a null lookup avoids a second copy.
		if (textFragment == null) {
			textFragment = new TextFragment();
			// commit() runs later on the main thread, so the new fragment's view appears after
			// this method returns.
			getFragmentManager().beginTransaction()
					.add(R.id.main_layout, textFragment, "map_text")
					.commit();
		}

		// add buttons, unless restored
		ButtonFragment buttonFragment = (ButtonFragment) getFragmentManager().findFragmentByTag("map_buttons");
		if (buttonFragment == null) {
			buttonFragment = new ButtonFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.main_layout, buttonFragment, "map_buttons")
					.commit();
		}

		SmartNav.setMapViewTextFragment(textFragment);
		SmartNav.setMapViewButtonFragment(buttonFragment);

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		if (!hidden) {
			// get bus route
			SmartNav.getMapView().mRouteProvider.getBusRoute();
			
			// start getting bus GPS position
			SmartNav.getMapView().mIconProvider.getBusGpsIcons();

		} else {
			// stop getting bus GPS position
			SmartNav.getMapView().mIconProvider.stopUpdateBusGpsIcons();

		}

		super.onHiddenChanged(hidden);
		
	}

}
