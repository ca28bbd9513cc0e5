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
			// Action 0 is ACTION_DOWN. If the content is hidden, it records a direction from
			// orientation and position.
			if (action == 0) {
				if (panel.mBringToFront)
					panel.bringToFront();
				offsetX = 0;
				offsetY = 0;
				if (panel.mContent.getVisibility() == View.GONE)
					if (panel.mOrientation == 1)
						offsetY = panel.mPosition != 0 ? 1 : -1;
					else
						offsetX = panel.mPosition != 2 ? 1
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
			// Action 1 is ACTION_UP. The animation starts only if the gesture detector did not
			// handle the up.
			if (!panel.mGestureDetector.onTouchEvent(event) && action == 1)
				panel.post(panel.startAnimation);
		}
		return false;
	}
}
