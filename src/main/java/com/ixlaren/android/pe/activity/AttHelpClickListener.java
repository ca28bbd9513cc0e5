/*
 * Shows an alert dialog over CharInfoActivity using the char_att_title and char_att_text strings
 * when the view is clicked; the OK button has no listener, so it only closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class AttHelpClickListener implements View.OnClickListener
{
	final CharInfoActivity activity;
    AttHelpClickListener(CharInfoActivity activity) { this.activity = activity; }
    
    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(this.activity)
           .setTitle(R.string.char_att_title)
           .setMessage(R.string.char_att_text)
           .setPositiveButton(R.string.alert_button_ok, null)
           .show();
    }
}
