/*
 * Checks the typed ref code against the session id; on a match it sends the abandon request and
 * closes the city screen, otherwise it only shows an error toast.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class AbandonRefCodeConfirmListener implements
		DialogInterface.OnClickListener {
final AbandonFortressClickListener parent;
  private final EditText input;
    AbandonRefCodeConfirmListener(AbandonFortressClickListener abandonFortressClickListener, EditText inputView){
    	this.parent = abandonFortressClickListener;
    	this.input = inputView;
    }
    public void onClick(DialogInterface d, int id) {
      try {
        String refcode = input.getText().toString().trim();
        // Base-36 parse after trimming: "A" gives 10 and "10" gives 36; empty or non-alphanumeric
        // input throws and ends in the catch below.
        long refValue = Long.parseLong(refcode, 36);
        // Zero or negative codes are rejected before the id comparison.
        if (refValue > 0 && refValue == parent.cityInfo.gameSession.getId()) {
          parent.cityInfo.sendAbandon(true);
          parent.cityInfo.finish();
        } else {
          MessageUtil.makeToast(parent.cityInfo, R.string.pref_refcode_err,
              Toast.LENGTH_SHORT).show();
        }
      } catch (Exception e) {
        MessageUtil.makeToast(parent.cityInfo, R.string.pref_refcode_err,
            Toast.LENGTH_SHORT).show();
      }
    }
  }
