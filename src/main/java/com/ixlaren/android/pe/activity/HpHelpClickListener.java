/*
 * Shows an alert dialog over CharInfoActivity using the char_hp_title and char_hp_text strings
 * when the view is clicked; the OK button has no listener, so it only closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.view.View;

import com.ixlaren.android.pe.R;

class HpHelpClickListener implements View.OnClickListener
{
    final CharInfoActivity activity;
    HpHelpClickListener(CharInfoActivity activity) { this.activity = activity; }
    
    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(this.activity)
           .setTitle(R.string.char_hp_title)
           .setMessage(R.string.char_hp_text)
           .setPositiveButton(R.string.alert_button_ok, null)
           .show();
    }
}
