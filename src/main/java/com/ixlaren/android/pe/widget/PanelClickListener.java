/*
 * On a click, raises the panel when mBringToFront is set, then posts its start animation only if
 * initChange() returns true.
 */
package com.ixlaren.android.pe.widget;

import android.view.View;

class PanelClickListener implements android.view.View.OnClickListener {

	final Panel panel;

	PanelClickListener(Panel panel) {
		super();
		this.panel = panel;
	}

	@Override
	public void onClick(View view) {
		if (panel.mBringToFront)
			panel.bringToFront();
		if (panel.initChange())
			panel.post(panel.startAnimation);
	}
}
