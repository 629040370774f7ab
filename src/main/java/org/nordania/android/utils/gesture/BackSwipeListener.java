package org.nordania.android.utils.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * gestur event listener for gone back action
 */
public class BackSwipeListener extends GestureDetector.SimpleOnGestureListener {

	private static final int X_THRESHOLD = 80;
	private static final int Y_THRESHOLD = 113;
	private static final int VELOCITY_THRESHOLD = 166;

	/**
	 * thresholds in pixels, scaled by screen density
	 */
	private final float thresholdX;
	private final float thresholdY;

	/**
	 * creates the back swipe listener
	 * 
	 * @param context
	 * @return the back swipe listener (for left to right)
	 */
	public static final BackSwipeListener createBackSwipeListener(final Context context) {
		// Thresholds are given in density-independent units; for example at density 2.0, 80
		// becomes 160 pixels and 113 becomes 226.
		final float density = context.getResources()
				.getDisplayMetrics()
				.density;
		return new BackSwipeListener(X_THRESHOLD * density, 
				Y_THRESHOLD * density);
	}

	private BackSwipeListener(final float thresholdX,
			final float thresholdY) {
		this.thresholdX = thresholdX;
		this.thresholdY = thresholdY;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// from left to right swipe
		if (e2.getX() - e1.getX() > this.thresholdX && velocityX > VELOCITY_THRESHOLD
				&& Math.abs(e2.getY() - e1.getY()) < this.thresholdY) 
			return true;
		// Non-matching flings fall through to the default, which returns false.
		return super.onFling(e1, e2, velocityX, velocityY);
	}

}
