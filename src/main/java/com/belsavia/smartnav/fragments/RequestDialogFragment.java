/*
 * Shows a dialog for a point passed in through the arguments. It looks up that point's address on
 * a background task and shows the result in the message view. When the map has a GPS fix, it also
 * asks the map's route provider for a route from the fix to the point, passing this fragment
 * along. The confirm button stays disabled until postRequestRoute supplies a route. Confirming
 * then writes that route into the provider's route list, redraws the map and closes the dialog.
 */
package com.belsavia.smartnav.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.Route;
import com.belsavia.smartnav.views.MapView;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class RequestDialogFragment extends DialogFragment implements
		MainConstants {
	private MapView mMapView;

	private ProgressBar mProgressBar;
	private Button mConfrimButton;
	private TextView mMessage;

	private int mRequestId;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mMapView = SmartNav.getMapView();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.request, null);

		mProgressBar = (ProgressBar) view.findViewById(R.id.req_progressBar);
		mMessage = (TextView) view.findViewById(R.id.req_message);

		// Both listeners are null here. postRequestRoute later sets a listener directly on the
		// positive Button, which replaces the dialog's own click handling, so that listener must
		// dismiss the dialog itself.
		builder.setView(view).setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// getButton only returns the button once the dialog is shown, which super.onStart does, so
		// this lookup has to come after it.
		mConfrimButton = ((AlertDialog) getDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE);

		mRequestId = getArguments().getInt(RequestId);
		// Only REQUEST_ADDRESS starts any work; any other id leaves the dialog with just its
		// inflated layout and default buttons.
		switch (mRequestId) {
		case REQUEST_ADDRESS:
			mConfrimButton.setEnabled(false);
			mMessage.setText(R.string.loading_address);
			mConfrimButton.setText(R.string.go);

			// These values are handed to the task in latitude, longitude order, which
			// doInBackground reads as pt[0] and pt[1].
			double dLat = getArguments().getDouble(StrDLat);
			double dLon = getArguments().getDouble(StrDLon);

			LoadAddress task = new LoadAddress();
			task.execute(dLat, dLon);

			// Without a GPS fix no route is requested, so the confirm button stays disabled and
			// the user can only cancel.
			if (mMapView.mGpsCaptured) {
				mMapView.mRouteProvider.getRoute(mMapView.mGpsLat, mMapView.mGpsLon, dLat, dLon, this);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Only enables confirming; mRoutes is not touched until the user clicks. The click then
	 * replaces the entry at routeIndex, so routeIndex must already be an index in that list.
	 */
	public void postRequestRoute(final int routeIndex, final Route route) {
		mConfrimButton.setEnabled(true);
		mConfrimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapView.mRouteProvider.mRoutes.set(routeIndex, route);
				mMapView.reDrawMapView();
				getDialog().dismiss();
			}
		});
	}

	private class LoadAddress extends AsyncTask<Double, Void, String> {

		/**
		 * Returns null when no stream is obtained or parsing throws. The stream is closed on both
		 * the success and the failure path.
		 */
		protected String doInBackground(Double... pt) {
			String address = null;
			final String REQ_URL = "http://203.0.113.10:8080/GeoService/services/Geocoder.asmx/ReverseGeocode?userName=USER_PLACEHOLDER&password=PASSWORD_PLACEHOLDER&radius=1&maxCount=1&lat="
					+ pt[0] + "&lon=" + pt[1];
			InputStream inputStream = IoUtil.getFromWeb(REQ_URL);

			if (inputStream != null) {
				try {
					address = parseAddress(inputStream);
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					IoUtil.closeQuietly(inputStream);
				}
			}

			return address;
		}

		/**
		 * Runs on the UI thread after doInBackground. A null result (failure) and an empty one (no
		 * known tags in the reply) both show the not-found text.
		 */
		protected void onPostExecute(String address) {
			mProgressBar.setVisibility(View.INVISIBLE);

			if (address == null || "".equals(address))
				mMessage.setText(R.string.address_not_found);
			else
				mMessage.setText(address);
		}
	}

	/**
	 * Joins the text of four tags in document order. For example, AddressLine "1 Main St",
	 * CityName "Springfield", State "IL" and Zip "62701" give "1 Main St\nSpringfield, IL 62701".
	 * Any city, state or zip read before the last AddressLine is discarded, and the result is ""
	 * when none of the tags appear.
	 */
	private String parseAddress(InputStream instream) throws Exception {
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(instream, "UTF-8");
		int event = xml.getEventType();
		String address = "";

		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = xml.getName();
				// the address line starts the address anew
				if ("AddressLine".equals(name))
					address = xml.nextText() + "\n";
				else if ("CityName".equals(name))
					address += xml.nextText() + ", ";
				else if ("State".equals(name))
					address += xml.nextText() + " ";
				else if ("Zip".equals(name))
					address += xml.nextText();
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			// nextText has already moved the parser to the element's end tag, so next() continues
			// after it.
			event = xml.next();
		}

		return address;
	}
}
