package com.ixlaren.android.pe.widget;

/**
 * Once-a-second redraw of a ResourceBar: BarUpdateHandler under the name ResourceBar uses.
 */
class RedrawHandler extends BarUpdateHandler {
	RedrawHandler(ResourceBar resourceBar) {
		super(resourceBar);
	}
}
