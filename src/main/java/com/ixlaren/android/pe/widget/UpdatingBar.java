package com.ixlaren.android.pe.widget;

/**
 * A bar that BarUpdateHandler redraws once a second: update() tells whether it changed.
 */
interface UpdatingBar {
	boolean update();

	void invalidate();
}
