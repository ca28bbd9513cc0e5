package com.ixlaren.android.pe.widget;

import android.view.animation.Animation;

/**
 * When the step's text has slid in, asks for the next button.
 */
class TutorialAnimationListener implements Animation.AnimationListener {
	final TutorialView view;

	TutorialAnimationListener(TutorialView tutorialView) {
		view = tutorialView;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		view.mHandler.sendEmptyMessage(TutorialView.SHOWNEXTBUTTON);
	}
}
