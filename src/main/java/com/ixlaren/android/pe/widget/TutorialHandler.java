package com.ixlaren.android.pe.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Runs the tutorial's steps on the UI thread. what: 1 shows the step's text, 2 frames the current
 * step, 4 shows the next button once the text has slid in.
 */
class TutorialHandler extends Handler {
	final TutorialView view;

	TutorialHandler(TutorialView tutorialView) {
		super();
		view = tutorialView;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case TutorialView.POPUPSHOW:
			view.nextBtn.setVisibility(View.GONE);
			view.tutorialDetail.setVisibility(View.VISIBLE);
			view.tutorialDetail.startAnimation(view.popupShow);
			break;
		case TutorialView.POINT:
			view.tutorialDetail.setVisibility(View.GONE);
			view.highLightFlag = true;
			view.setVisibility(View.VISIBLE);
			view.invalidate();
			break;
		case TutorialView.SHOWNEXTBUTTON:
			if (!view.lastFlag)
				view.nextBtn.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
}
