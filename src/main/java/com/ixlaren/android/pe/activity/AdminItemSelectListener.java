/*
 * Tracks the spinner choice in AdminUserActivity.title and shows the second ref-code row only
 * while SWITCH_PHONE is chosen.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;
import android.widget.AdapterView;

import com.ixlaren.android.pe.R;

class AdminItemSelectListener implements AdapterView.OnItemSelectedListener {
  
  final AdminUserActivity adminActivity;
  
  AdminItemSelectListener(AdminUserActivity adminUserActivity){
    this.adminActivity = adminUserActivity;
  }
  
  public void onItemSelected(AdapterView parent, View view, int pos, long id) {
    // An item was selected. We can retrieve the selected item using
    // parent.getItemAtPosition(pos)
    adminActivity.title = (String) parent.getItemAtPosition(pos);
    if (adminActivity.title.equals("SWITCH_PHONE")) {
      adminActivity.findViewById(R.id.refrow2).setVisibility(View.VISIBLE);
    } else {
      adminActivity.findViewById(R.id.refrow2).setVisibility(View.GONE);
    }
  }

  public void onNothingSelected(AdapterView parent) {
    // Clears the title but leaves refrow2's visibility as it was.
    adminActivity.title = "";
  }
}
