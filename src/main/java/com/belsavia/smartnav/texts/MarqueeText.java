package com.belsavia.smartnav.texts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line of text that, once scrollText has been called, scrolls sideways a pixel at a time; when
 * it has left over the left edge it comes in again from the right.
 */
public class MarqueeText extends TextView {
	/** Milliseconds for each pixel scrolled. */
	private int mPixelTime;

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (getScrollX() > getPaint().measureText(getText().toString()))
				scrollTo(-getWidth(), 0);
			else
				scrollBy(1, 0);
			postDelayed(this, mPixelTime);
		}
	};

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setHorizontallyScrolling(true);
	}

	public void scrollText(int pixelTime) {
		mPixelTime = pixelTime;
		removeCallbacks(mScrollStep);
		post(mScrollStep);
	}
}
