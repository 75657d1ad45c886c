/*
 * Fires on the second press-down within 300 ms of the first, judged by the events' own times.
 */
package se.garleza.client.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onDoubleTap when a view is tapped twice in quick succession.
 */
public abstract class KPDoubleTapListener implements View.OnTouchListener {
	private static final long DOUBLE_TAP_TIMEOUT = 300;

	private long lastTap = 0;

	public abstract void onDoubleTap();

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long time = event.getEventTime();
			if (lastTap != 0 && time - lastTap <= DOUBLE_TAP_TIMEOUT) {
				// Resetting to 0 makes a third quick tap start a new pair instead of firing
				// onDoubleTap again.
				lastTap = 0;
				onDoubleTap();
			} else {
				lastTap = time;
			}
		}
		return true;
	}
}
