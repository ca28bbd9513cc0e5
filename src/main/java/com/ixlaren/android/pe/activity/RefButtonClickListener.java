/*
 * Looks up a user by the base-36 ref code typed next to the pressed button.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class RefButtonClickListener implements View.OnClickListener{
	final AdminUserActivity adminActivity;
	
	RefButtonClickListener(AdminUserActivity adminUserActivity){
		this.adminActivity = adminUserActivity;
	}
  public void onClick(View view) {
    try {
      // Recorded before parsing, so it changes even when the code turns out invalid.
      adminActivity.selectedButton = view.getId();
      // btn_by_ref1 uses input and id slot 0, and any other button uses slot 1; "ZZ" parses to
      // 35*36+35 = 1295.
      if (adminActivity.selectedButton == R.id.btn_by_ref1) {
        adminActivity.ids[0] = Long.parseLong(adminActivity.refcodeInputs[0]
            .getText().toString(), 36);
        adminActivity.sendUserQuery(adminActivity.ids[0], null);
      } else {
        adminActivity.ids[1] = Long.parseLong(adminActivity.refcodeInputs[1]
            .getText().toString(), 36);
        adminActivity.sendUserQuery(adminActivity.ids[1], null);
      }
    } catch (NumberFormatException e) {
      MessageUtil
          .makeToast(adminActivity, "Invalid ref code", Toast.LENGTH_SHORT).show();
    }
  }
}
