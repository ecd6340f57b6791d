package com.belsavia.smartnav.texts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * One line of text that scrolls sideways from the right edge out over the left edge, again and
 * again, once scrollText has been called.
 */
public class MarqueeText extends TextView {
	private final Scroller mScroller;
	/** Milliseconds for each pixel scrolled; 0 while not scrolling. */
	private int mPixelTime = 0;

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setHorizontallyScrolling(true);
		mScroller = new Scroller(context, new LinearInterpolator());
		setScroller(mScroller);
	}

	public void scrollText(int pixelTime) {
		mPixelTime = pixelTime;
		mScroller.forceFinished(true);
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mPixelTime > 0 && mScroller.isFinished() && getWidth() > 0) {
			int distance = getWidth() + (int) getPaint().measureText(getText().toString());
			mScroller.startScroll(-getWidth(), 0, distance, 0, distance * mPixelTime);
			invalidate();
		}
	}
}
