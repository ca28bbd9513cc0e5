/*
 * Marks the app as running through MainApp while this activity is resumed, and clears it on pause.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;

import com.ixlaren.android.pe.MainApp;

public class MyActivity extends Activity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		MainApp.setRunning();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MainApp.clearRunning();
	}
}
