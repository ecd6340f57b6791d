/*
 * Marks the user's location. It starts at latitude negative infinity, and updateParams sets a new
 * position and converts it to screen coordinates straight away.
 */
package com.belsavia.smartnav.icons;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.providers.TileProvider;

public class GpsIcon extends Icon {
    static final double RAD2DEG = 180.0 / Math.PI;

    public GpsIcon(Context context) {
        super((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_user), 0.0, 0.0);
        setLatLon(Double.NEGATIVE_INFINITY, 0.0);
    }

    public void updateParams(float angle, double lat, double lon, TileProvider tileProvider) {
        setLatLon(lat, lon);
        updateXY(tileProvider);
    }
}
