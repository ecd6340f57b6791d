/*
 * Inflates a view holding a route-name label and a marquee text set to 16sp and scrolled.
 * setTextSelectedRoute writes the route name into the label. It must run only after onCreateView,
 * since the label field is null until then.
 */
package com.belsavia.smartnav.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.texts.MarqueeText;

public class TextFragment extends Fragment {
	private TextView mSelectedRoute = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("nav", "TextFragment onCreateView");

		View textView = inflater.inflate(R.layout.text_view, container, false);

		mSelectedRoute = (TextView) textView
				.findViewById(R.id.text_selected_route);

		MarqueeText marquee = (MarqueeText) textView
				.findViewById(R.id.marquee_info);
		marquee.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		marquee.scrollText(15);

		return textView;
	}

	public void setTextSelectedRoute(String routeName) {
		mSelectedRoute.setText(routeName);
	}

}
