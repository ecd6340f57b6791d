/*
 * A marker that also carries a text label. updateParams sets the new position and converts it to
 * screen coordinates in a single call. The label is only stored here, and nothing in this class
 * draws it.
 */
package com.belsavia.smartnav.icons;

import android.graphics.drawable.BitmapDrawable;

import com.belsavia.smartnav.providers.TileProvider;

public class PoiIcon extends Icon {
    public String mLabel;

    public PoiIcon(BitmapDrawable icon, double lat, double lon, String label) {
        super(icon, lat, lon);

        mLabel = label;
    }

    public void updateParams(double lat, double lon, TileProvider tileProvider) {
        setLatLon(lat, lon);
        updateXY(tileProvider);
    }

    public void setLabel(String label) {
        mLabel = label;
    }
}
