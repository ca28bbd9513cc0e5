package com.ixlaren.android.pe.widget;

/**
 * States of a Panel: READY at rest, ABOUT_TO_ANIMATE between initChange() and the posted
 * animation, ANIMATING while it slides, TRACKING while the handle is dragged, FLYING after a fling.
 */
enum PanelState {
	READY, ABOUT_TO_ANIMATE, ANIMATING, TRACKING, FLYING
}
