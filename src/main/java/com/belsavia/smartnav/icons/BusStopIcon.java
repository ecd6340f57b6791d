/*
 * Draws a bus stop pin with the stop's order number written over it. All stops share one static
 * Paint, and setPaintParams must run before the first draw, which IconProvider's constructor does.
 * The order and address strings are fixed when the stop is built.
 */
package com.belsavia.smartnav.icons;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;

public class BusStopIcon extends PoiIcon {
    public static final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final BitmapDrawable mBusPin = (BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.stop_buspin);
    public static final BitmapDrawable mBusPinR = (BitmapDrawable)SmartNav.getContext().getResources().getDrawable(R.drawable.stop_buspin_red);
    public final String mOrder;
    public final String mAdress;

    public BusStopIcon(double lat, double lon,String order,String label,String adress) {
        super(mBusPin,lat,lon,label);
        mOrder = order;
        mAdress =adress;
    }

    public static void setPaintParams() {
        mPaint.setColor(Color.WHITE);
        // The 16 is scaled by screen density, so a density of 2 gives 32-pixel text.
        mPaint.setTextSize(16 * SmartNav.getContext().getResources().getDisplayMetrics().density);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void draw(Canvas canvas) {
        if(mShown) {
            mIcon.setBounds(mX - mHalfWidth, mY - mHalfHeight, mX + mHalfWidth, mY + mHalfHeight);
            mIcon.draw(canvas);
            // The text is centered on mX, and its baseline sits on the pin's center line, so the
            // digits appear in the upper half of the pin.
            canvas.drawText(mOrder, mX, mY, mPaint);
        }
    }
}
