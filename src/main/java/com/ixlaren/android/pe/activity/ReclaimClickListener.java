/*
 * Calls sendAbandon(false), where the confirmed abandon passes true, and closes the screen without
 * asking first.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class ReclaimClickListener implements View.OnClickListener {
final CityInfoActivity cityInfo;
  ReclaimClickListener(CityInfoActivity city){
  	this.cityInfo = city;
  }
  public void onClick(View v) {
    cityInfo.sendAbandon(false);
    cityInfo.finish();
  }
  
}
