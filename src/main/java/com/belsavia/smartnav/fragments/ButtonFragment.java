package com.belsavia.smartnav.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.views.MapView;

public class ButtonFragment extends Fragment implements MainConstants,
		View.OnClickListener {

	// variables
	private MapView mMapView = null;
	public ImageButton mButtonZoomIn = null;
	public ImageButton mButtonZoomOut = null;
	public ImageButton mButtonGpsMark = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("nav", "ButtonFragment created");

		// get map view reference
		mMapView = SmartNav.getMapView();

		// inflate button view
		View buttonView = inflater.inflate(R.layout.button_view, container,
				false);

		// set onClick listener for button view
		ViewGroup buttonGroup = (ViewGroup) buttonView
				.findViewById(R.id.button_view);
		for (int i = 0; i < buttonGroup.getChildCount(); i++) {
			View v = buttonGroup.getChildAt(i);
			if (v instanceof ImageButton) {
				v.setOnClickListener(this);
			}
		}

		// attach button view members
		mButtonZoomIn = (ImageButton) buttonView.findViewById(R.id.btn_zoomin);
		mButtonZoomOut = (ImageButton) buttonView
				.findViewById(R.id.btn_zoomout);
		mButtonGpsMark = (ImageButton) buttonView
				.findViewById(R.id.btn_mark_gps);

		// attach button fragment to map view
		mMapView.mButtonFragment = this;

		return buttonView;
	}

	@Override
	public void onClick(View view) {

		// button click action
		switch (view.getId()) {

		// zoom in button
		case R.id.btn_zoomin: {
			// zoom map view in once
			mMapView.zoom(ZOOMLEVEL_INCREMENT, mMapView.getWidth() / 2,
					mMapView.getHeight() / 2, true, true);
			break;
		}

		// zoom out button
		case R.id.btn_zoomout: {
			// zoom map view out once
			mMapView.zoom(-ZOOMLEVEL_INCREMENT, mMapView.getWidth() / 2,
					mMapView.getHeight() / 2, true, true);
			break;
		}

		// marker button
		case R.id.btn_mark_gps: {

			// if gps is available
			if (mMapView.mGpsCaptured) {
				if (!mMapView.mGpsIconLocked) {

					SmartNav.getWorkHandler().post(new Runnable() {
						public void run() {

							mMapView.panTo(mMapView.mGpsLat, mMapView.mGpsLon);
							mMapView.updateLockGps(true);
						}
					});
				}
			}

			break;
		}

		}

	}

}
