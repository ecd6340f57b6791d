/*
 * Draws the dropped-location pin with its tip at the point. The bitmap spans its full height above
 * (mX, mY), and the visibility test and tap test use that same box. It is only shown once the
 * mShow flag is set, which IconProvider.putDrop does.
 */
package com.belsavia.smartnav.icons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.belsavia.smartnav.R;
import com.belsavia.smartnav.SmartNav;

public class DropIcon extends Icon {
    public boolean mShow = false;

    public DropIcon(Context context) {
        super((BitmapDrawable)context.getResources().getDrawable(R.drawable.icon_drop), 0.0, 0.0);
    }

    public void draw(Canvas canvas) {
        if(mShown) {
            mIcon.setBounds(mX - mHalfWidth, mY - mHalfHeight * 2, mX + mHalfWidth, mY);
            mIcon.draw(canvas);
        }
    }

    protected boolean shown() {
        // Because the bitmap lies above the point, mY may go one full bitmap height past the
        // bottom edge and still be visible, but it must stay below the top edge.
        return mShow && mX > -mHalfWidth && mX < SmartNav.mMainWidth + mHalfWidth && mY >0 &&  mY < SmartNav.mMainHeight + mHalfHeight * 2;
    }

    @Override
    public boolean onClick(int tapX, int tapY) {
        return (tapX >= mX - mHalfWidth && tapX <= mX + mHalfWidth && tapY >= mY - mHalfHeight * 2 && tapY <= mY);
    }
}
