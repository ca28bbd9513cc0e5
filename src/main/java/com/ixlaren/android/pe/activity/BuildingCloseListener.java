/*
 * Closes the owning BuildingActivity by calling finish when the attached view is clicked.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class BuildingCloseListener implements View.OnClickListener 	{
		final BuildingActivity	activity;
		BuildingCloseListener(BuildingActivity activity) { this.activity = activity; }
		
		@Override
		public void onClick(View v) {
			this.activity.finish();
		}
	}
