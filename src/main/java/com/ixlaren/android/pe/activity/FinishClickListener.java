/*
 * Closes the city info screen without sending anything.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
final CityInfoActivity cityInfo;
  FinishClickListener(CityInfoActivity city){
  	this.cityInfo = city;
  }
  public void onClick(View v) {
    cityInfo.finish();
  }
}
