package com.ixlaren.android.pe.widget;

import android.view.View;

/**
 * Hides the step's text and moves to the next step.
 */
class NextClickListener implements View.OnClickListener {
	final TutorialView view;

	NextClickListener(TutorialView tutorialView) {
		view = tutorialView;
	}

	public void onClick(View v) {
		view.tutorialDetail.setVisibility(View.GONE);
		v.setVisibility(View.GONE);
		view.doNextPoint();
	}
}
