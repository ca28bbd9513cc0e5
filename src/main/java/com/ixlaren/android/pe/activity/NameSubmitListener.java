/*
 * Sends the typed city name and closes the screen.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class NameSubmitListener implements View.OnClickListener {

final CityInfoActivity cityInfo;
	NameSubmitListener(CityInfoActivity city){
		cityInfo = city;
	}
  public void onClick(View v) {
	String text = cityInfo.newNameInput.getText()
	    .toString();
	// Empty input is ignored and the screen stays open; whitespace is not trimmed, so spaces alone
	// count as a name.
	if (text.length() > 0) {
	  cityInfo.sendRename(text);
	  cityInfo.finish();
	}
  }
}
