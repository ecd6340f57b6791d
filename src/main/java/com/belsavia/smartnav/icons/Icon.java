/*
 * Base map marker that holds a bitmap, a geographic position and a screen position. updateXY turns
 * latitude and longitude into screen pixels through TileSystem, using the tile provider's zoom,
 * screen latitude and longitude, and tile size, then recomputes mShown. shift moves the marker by
 * a pixel delta without projecting it again, which is used while the map is dragged, and then
 * draws it. draw and onClick both treat (mX, mY) as the bitmap's center, and subclasses override
 * them when they anchor the bitmap differently. getIcon builds a bitmap from an asset file.
 */
package com.belsavia.smartnav.icons;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.providers.TileProvider;
import com.belsavia.smartnav.utils.IoUtil;
import com.belsavia.smartnav.utils.TileSystem;

import java.io.IOException;
import java.io.InputStream;

public class Icon {
    protected BitmapDrawable mIcon =null;
    protected int mX, mY;
    protected int mHalfWidth;
    protected int mHalfHeight;
    public double mLatitude;
    public double mLongitude;
    public boolean mShown = false;

    public Icon(BitmapDrawable icon, double lat, double lon) {
        mIcon = icon;
        // The half sizes are taken once from the constructor's bitmap, so an image set later with
        // setIcon is drawn in this same box.
        mHalfWidth = mIcon.getIntrinsicWidth() / 2;
        mHalfHeight = mIcon.getIntrinsicHeight() / 2;
        mLatitude = lat;
        mLongitude = lon;
    }

    public void setLatLon(double lat, double lon) {
        mLatitude = lat;
        mLongitude = lon;
    }

    public void setIcon(BitmapDrawable icon) {
        mIcon = icon;
    }

    public void updateXY(TileProvider tileProvider) {
        mX = TileSystem.lon2ScreenX(tileProvider.mTileZoom, mLongitude, tileProvider.mScreenLon, tileProvider.mTileSize);
        mY = TileSystem.lat2ScreenY(tileProvider.mTileZoom, mLatitude, tileProvider.mScreenLat, tileProvider.mTileSize);
        // draw relies on this flag, so it has to be refreshed after every change of position.
        mShown = shown();
    }

    public void draw(Canvas canvas) {
        if (mShown) {
            mIcon.setBounds(mX - mHalfWidth, mY - mHalfHeight, mX + mHalfWidth, mY + mHalfHeight);
            mIcon.draw(canvas);
        }
    }

    /**
     * The delta is subtracted: a drag with dx = 10 moves an icon from x = 100 to x = 90.
     */
    public void shift(Canvas canvas, int dx, int dy) {
        mX -= dx;
        mY -= dy;
        mShown = shown();

        draw(canvas);
    }

    protected boolean shown() {
        // The screen rectangle is enlarged by half the bitmap on each side, so icons that are only
        // partly on screen count as shown. With halfWidth 16, mX = -10 is shown and mX = -16 is
        // not.
        return mX > -mHalfWidth && mX < SmartNav.mMainWidth + mHalfWidth && mY > -mHalfHeight && mY < SmartNav.mMainHeight + mHalfHeight;
    }

    public boolean onClick(int tapX, int tapY) {
        return (tapX >= mX - mHalfWidth && tapX <= mX + mHalfWidth && tapY >= mY - mHalfHeight && tapY <= mY + mHalfHeight);
    }

    /**
     * If the asset cannot be opened, the error is logged and the drawable is still built from the
     * stream that was never opened.
     */
    public static BitmapDrawable getIcon(String path) {
        Context context = SmartNav.getContext();
        AssetManager assetManager = context.getAssets();
        InputStream ims = null;
        try {
            ims = assetManager.open(path);
        } catch (IOException e) {
            Log.e("nav", path + " does not exist in assets!");
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), ims);
        IoUtil.closeQuietly(ims);
        return drawable;
    }
}
