package com.belsavia.smartnav.widgets;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.views.MapView;

/**
 * One process-wide instance. Fixes go to whichever map view was last passed to setMapView.
 */
public class GpsMod implements MainConstants {

    private static final GpsMod INSTANCE = new GpsMod();
    private LocationManager mLocationManager;
    private MapView mMapView = null;

    private GpsMod() {
        Log.d("nav", "GpsMod onContructor");
    }

    public static GpsMod getInstance() {
        return INSTANCE;
    }

    public void setMapView(MapView mapView) {
        mMapView = mapView;
    }

	public void requestLocationUpdates() {
        mLocationManager = (LocationManager)SmartNav.getContext().getSystemService(Context.LOCATION_SERVICE);
        // The provider sends updates at most about once per second (1000 ms), and only after a
        // move of at least 5 metres.
        // No updates are requested while no location provider is enabled.
        String provider = getProvider();
        if (provider != null)
            mLocationManager
				.requestLocationUpdates(provider, GPS_UPDATE_INTERVAL, GPS_UPDATE_MIN_DISTANCE, getListener());
	}

	// The one listener that is registered, so that stopGPSListener removes that same one.
	private MyLoactionListener mListener = null;

	private synchronized MyLoactionListener getListener() {
		synchronized (GpsMod.class) {
			if (mListener == null)
				mListener = new MyLoactionListener();
		}
		return mListener;
	}

	public void stopGPSListener() {
		mLocationManager.removeUpdates(getListener());
	}

	private String getProvider() {

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(true);

		// Passing true limits the choice to enabled providers. getBestProvider returns null when
		// none is enabled.
		return mLocationManager.getBestProvider(criteria, true);
	}

    // Forwards each position fix to the map while its surface exists.
    private class MyLoactionListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Fixes that arrive before a map view is set, or while its surface is gone, are
            // dropped rather than queued.
            if (mMapView != null && mMapView.mSurfaceExist) {
                double lastLat = location.getLatitude();
                double lastLon = location.getLongitude();

                // getBearing gives 0.0 when the fix carries no bearing.
                mMapView.updateMapView(location.getBearing() ,lastLat, lastLon);

            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }
}
