/*
 * Gives each SurfaceView a holder backed by a bitmap that tests can read through getFrame. Adding
 * the first callback hooks a layout listener to the real view. Each new nonzero size then replaces
 * the bitmap and calls every registered callback, while lockCanvas and getSurfaceFrame always read
 * whichever bitmap is current.
 */
package com.belsavia.smartnav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface for a SurfaceView, as a device gives it: once the view is laid out, its
 * callbacks are told the surface exists with the view's size, and lockCanvas draws on a bitmap of
 * that size, which getFrame returns. Before that, drawing goes to a scratch canvas.
 */
@Implements(SurfaceView.class)
public class ShadowMapSurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mView;
    /**
     * One holder per shadow, so getHolder hands out the same object each time and the callbacks
     * added through it stay together.
     */
    private final BitmapHolder mHolder = new BitmapHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    public Bitmap getFrame() {
        return mHolder.mBitmap;
    }

    private class BitmapHolder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private volatile Bitmap mBitmap;

        @Override
        public void addCallback(Callback callback) {
            // Only the first callback adds the listener, so the view gets a single listener;
            // removing callbacks leaves it in place.
            if (mCallbacks.isEmpty())
                mView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    int width = right - left, height = bottom - top;
                    // A layout from 0x0 to 480x800 calls surfaceChanged; a second layout at
                    // 480x800 does not, and a zero width or height never does.
                    if (width > 0 && height > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop))
                        surfaceChanged(width, height);
                });
            mCallbacks.add(callback);
        }

        private void surfaceChanged(int width, int height) {
            // True when a bitmap already exists, so surfaceCreated goes out only for the first
            // size, and later sizes get surfaceChanged alone.
            boolean created = mBitmap != null;
            // A resize makes a fresh, empty bitmap, so whatever was drawn before it is gone.
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : mCallbacks) {
                if (!created)
                    callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public Canvas lockCanvas() {
            // The volatile field is read once, so the null check and the canvas use the same
            // bitmap even if a resize swaps it in between.
            Bitmap bitmap = mBitmap;
            return new Canvas(bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /**
         * There is nothing to post: the canvas drew straight into mBitmap.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Rect getSurfaceFrame() {
            Bitmap bitmap = mBitmap;
            return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
