package com.ixlaren.android.pe.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands each press on the overlay to the view's step test; the rest of the gesture goes where the
 * press went.
 */
class TutorialTouchListener implements View.OnTouchListener {
	final TutorialView view;

	TutorialTouchListener(TutorialView tutorialView) {
		view = tutorialView;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN)
			return true;
		return view.handleTouchDown(v, event);
	}
}
