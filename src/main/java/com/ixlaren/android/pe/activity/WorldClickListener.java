/*
 * Opens the world map when clicked. It centres on the cached view position when both coordinates
 * are zero or more, and otherwise on the player's city stored under key 0. It always passes the
 * player's own world.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.Map;

class WorldClickListener implements OnClickListener {
	final MainMenuController controller;
	WorldClickListener(MainMenuController controller) {
		this.controller = controller;
	}
	public void onClick(View v) {
		Intent pop = new Intent(
				(Activity)controller.context,
				WorldActivity.class);

		// Use cached coordinates
		if (controller.playerData.lastCenterX >= 0 && controller.playerData.lastCenterY >= 0) {
			// A negative cached value, such as -1 for either axis, sends the flow to the city
			// branch instead.
			pop.putExtra("X", controller.playerData.lastCenterX);
			pop.putExtra("Y", controller.playerData.lastCenterY);
		} else {
			// Use city position
			final Map city = controller.playerData.findCity(0L);
			// If no city is found, no X or Y extras are added and only WORLD is sent.
			if (city != null) {
				pop.putExtra("X", (Integer) city.get("X"));
				pop.putExtra("Y", (Integer) city.get("Y"));
			}
		}
		pop.putExtra("WORLD", controller.playerData.ownWorld);
		((Activity)controller.context).startActivity(pop);
	}
}
