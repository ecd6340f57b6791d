package com.belsavia.smartnav.icons;

import android.graphics.drawable.BitmapDrawable;

/** Reads a marker's screen point and image, which its package keeps to itself. */
public final class IconView {
    private IconView() {
    }

    public static int x(Icon icon) {
        return icon.mX;
    }

    public static int y(Icon icon) {
        return icon.mY;
    }

    public static BitmapDrawable image(Icon icon) {
        return icon.mIcon;
    }
}
