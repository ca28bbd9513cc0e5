package com.ixlaren.android.pe.widget;

/**
 * One tutorial step: the view to frame, its text, the frame's shift and the height cut off its
 * bottom. needHalf measures the shift from the screen centre.
 */
class TutorialStep {
	final int viewId;
	final int textId;
	final int leftOffset;
	final int topOffset;
	final int bottomInset;
	final boolean needHalf;

	TutorialStep(TutorialView view, int viewId, int textId, int xOffset, int yOffset, int width,
			int height, boolean needHalf) {
		this.viewId = viewId;
		this.textId = textId;
		this.leftOffset = xOffset;
		this.topOffset = yOffset;
		this.bottomInset = height;
		this.needHalf = needHalf;
	}
}
