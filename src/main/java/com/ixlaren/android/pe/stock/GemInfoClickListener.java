/*
 * Shows a dialog with a fixed title and message when clicked. The OK button has no listener, so
 * pressing it only dismisses the dialog.
 */
package com.ixlaren.android.pe.stock;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class GemInfoClickListener implements View.OnClickListener
{
	final StockTabActivity activity;

	GemInfoClickListener(StockTabActivity stockTabActivity)
	{
		super();
		activity= stockTabActivity;
	}

	public void onClick(View view)
	{
		(new AlertDialog.Builder(activity)).setTitle(R.string.stock_gem_title).setMessage(R.string.stock_gem_text).setPositiveButton(R.string.alert_button_ok, null).show();
	}

}
