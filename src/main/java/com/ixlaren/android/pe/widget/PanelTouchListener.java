package com.ixlaren.android.pe.widget;

import android.view.MotionEvent;
import android.view.View;

class PanelTouchListener implements android.view.View.OnTouchListener {

	boolean tracking;
	int offsetX;
	int offsetY;
	final Panel panel;

	PanelTouchListener(Panel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (panel.mState != PanelState.ANIMATING) {
			int action = event.getAction();
			// If the content is hidden, a press records a direction from orientation and position.
			if (action == MotionEvent.ACTION_DOWN) {
				if (panel.mBringToFront)
					panel.bringToFront();
				offsetX = 0;
				offsetY = 0;
				if (panel.mContent.getVisibility() == View.GONE)
					if (panel.mOrientation == Panel.VERTICAL)
						offsetY = panel.mPosition != Panel.TOP ? 1 : -1;
					else
						offsetX = panel.mPosition != Panel.LEFT ? 1
								: -1;
				tracking = true;
			} else {
				// On the first event after down, the direction is scaled by the content size and
				// handed to the gesture listener. Later events are shifted by the opposite amount.
				if (tracking) {
					offsetX = offsetX * panel.mContentWidth;
					offsetY = offsetY * panel.mContentHeight;
					panel.mGestureListener.setScroll(offsetX, offsetY);
					tracking = false;
					offsetX = -offsetX;
					offsetY = -offsetY;
				}
				event.offsetLocation(offsetX, offsetY);
			}
			// The animation starts only if the gesture detector did not handle the up.
			if (!panel.mGestureDetector.onTouchEvent(event) && action == MotionEvent.ACTION_UP)
				panel.post(panel.startAnimation);
		}
		return false;
	}
}
