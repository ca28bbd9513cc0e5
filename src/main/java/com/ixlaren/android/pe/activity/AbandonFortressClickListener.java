/*
 * Opens a confirmation dialog for abandoning the city shown in CityInfoActivity. The dialog holds
 * a text field inflated from text_entry, and its OK button hands that field to
 * AbandonRefCodeConfirmListener, which does the check and the send; Cancel only closes the dialog.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixlaren.android.pe.R;

class AbandonFortressClickListener implements View.OnClickListener {
/**
 * Activity that hosts the dialog; AbandonRefCodeConfirmListener reaches the session and the send
 * and finish methods through it.
 */
final CityInfoActivity cityInfo;

	AbandonFortressClickListener(CityInfoActivity city){
	  cityInfo = city;
	}
  /**
   * Abandoning requires the player's ref code, which AbandonRefCodeConfirmListener checks. Errors while
   * building the dialog are only logged.
   */
  public void onClick(View v) {
    try {
      // Refcode input
      final EditText inputView = (EditText) LayoutInflater.from(cityInfo)
          .inflate(R.layout.text_entry, null);
      new AlertDialog.Builder(cityInfo)
          .setTitle(R.string.alert_abandon_fortress).setView(inputView)
          .setPositiveButton(R.string.alert_button_ok,
              new AbandonRefCodeConfirmListener(this,inputView)).setNegativeButton(
              R.string.alert_button_cancel, null).show();
    } catch (Exception e) {
      Log.e("P", e.toString());
      e.printStackTrace();
    }
  }
}
