package com.ixlaren.android.pe.widget;

import android.view.View;

/**
 * Ends the tutorial: hides its text, the close button and the overlay.
 */
class CloseClickListener implements View.OnClickListener {
	final TutorialView view;

	CloseClickListener(TutorialView tutorialView) {
		view = tutorialView;
	}

	public void onClick(View v) {
		view.highLightFlag = false;
		view.tutorialDetail.setVisibility(View.GONE);
		v.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
	}
}
