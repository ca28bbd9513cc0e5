/*
 * On a long press in world view, recentres the tile view on the player's city stored under key 0
 * and wakes its render thread to redraw.
 */
package com.ixlaren.android.pe.activity;

import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;

import java.util.Map;

class WorldLongClickListener implements OnLongClickListener {
	final MainMenuController controller;
	WorldLongClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public boolean onLongClick(View v) {
		if (controller.isWorldView) {
			final Map city = controller.playerData.findCity(0L);
			// A missing city or coordinate throws inside this try and is only logged.
			try {
				controller.tileView.centerOnTile((Integer) city.get("X"), (Integer) city.get("Y"));
				controller.tileView.wakeRenderThread();
			} catch (Exception e) {
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		}
		// Returns true only in world view, which consumes the press; in city view the press is
		// left unhandled.
		return controller.isWorldView;
	}
}
