/*
 * Draws one bus on the map, choosing a left- or right-facing bitmap by the bus's heading. Both
 * bitmaps for each bus type come from a static table that is filled once. The constructor passes
 * the "_r" bitmap to PoiIcon as the default image and keeps the "_l" bitmap for headings from 180
 * up. The bus starts at latitude negative infinity, and updateParams sets its heading and position
 * together. Run number, next stop and time to it are stored by updateRunInfo and do not affect
 * drawing.
 */
package com.belsavia.smartnav.icons;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.providers.TileProvider;

import java.util.HashMap;

public class BusGpsIcon extends PoiIcon {
    static final double RAD2DEG = 180.0 / Math.PI;

    /**
     * Filled by an instance initializer when the class loads, so SmartNav's context must already
     * exist by then. Keys are a type name plus "_l" or "_r", for example "ebus_l".
     */
    private static HashMap<String, BitmapDrawable> mBusIconResourceId = new HashMap<String, BitmapDrawable>() {
        {
            put("largebus_l",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_largebus_l));
            put("largebus_r",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_largebus_r));
            put("mediumbus_l",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_mediumbus_l));
            put("mediumbus_r",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_mediumbus_r));
            put("ebus_l",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_ebus_l));
            put("ebus_r",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_ebus_r));
            put("b32x32_l",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_b32x32_l));
            put("b32x32_r",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_b32x32_r));
            put("o32x32_l",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_o32x32_l));
            put("o32x32_r",(BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.temp_o32x32_r));
        }
    };

    private final BitmapDrawable mIcon_l;

    public final String mVehicleId;
    public final String mDeviceId;
    public final String mCompany;
    public final String mCapacity;
    public final String mPhoto;

    /**
     * Heading in degrees as given to updateParams. For example, 270 draws the left image and 90
     * draws the right one.
     */
    private float mAngle;
    public String mRunNumber = "";
    public String mNextStopOrder = "";
    public int mTimeToNextStop;


    public BusGpsIcon(String icon,String vehicleId,String deviceId,String label,String company, String capacity,String photo) {
        super(mBusIconResourceId.get(icon + "_r"), Double.NEGATIVE_INFINITY, 0.0, label);
        mVehicleId = vehicleId;
        mDeviceId = deviceId;
        mCompany = company;
        mCapacity =capacity;
        mIcon_l = mBusIconResourceId.get(icon + "_l");
        // Only the path is stored, with a fixed folder prefix put in front of the given photo
        // name.
        mPhoto = "DongHwa_Bus/" + photo;
    }

    public void draw(Canvas canvas) {
        // The left branch draws directly, so it checks mShown itself; super.draw does its own
        // visibility check.
        if(mAngle >= 180.0f && mShown) {
            mIcon_l.setBounds(mX - mHalfWidth, mY - mHalfHeight, mX + mHalfWidth, mY + mHalfHeight);
            mIcon_l.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    /**
     * The angle is stored before the position update, so the next draw already uses the new
     * heading.
     */
    public void updateParams(int angle, double lat, double lon, TileProvider tileProvider) {
        mAngle = angle;
        updateParams(lat, lon, tileProvider);
    }

    public void updateRunInfo(String runNumber, String nextStopOrder, int timeToNextStop) {
        mRunNumber = runNumber;
        mNextStopOrder = nextStopOrder;
        mTimeToNextStop = timeToNextStop;
    }
}
