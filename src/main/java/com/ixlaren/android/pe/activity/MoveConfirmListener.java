/*
 * Sends a move-type item use with the typed x and y coordinates.
 */
package com.ixlaren.android.pe.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

class MoveConfirmListener implements
		DialogInterface.OnClickListener {
final ItemUseClickListener parent;
  private final EditText xField;
  private final EditText yField;
    MoveConfirmListener(ItemUseClickListener itemUseClickListener, EditText xText, EditText yText){
      parent = itemUseClickListener;
      xField = xText;
      yField = yText;
    }
    public void onClick(DialogInterface dialog, int id) {
      try {
        // Both fields must hold whole numbers; empty or non-numeric text throws
        // NumberFormatException, shows the location error and sends nothing. Negative values such
        // as "-3" pass the parse.
        parent.charActivity.sendItemUse(parent.charActivity.selectedItem.key, 1,
            Integer.valueOf(xField.getText().toString()).intValue(), 
            Integer.valueOf(yField.getText().toString()).intValue(), null);
      } catch (NumberFormatException e) {
        MessageUtil.makeToast(parent.charActivity, R.string.err_location, Toast.LENGTH_SHORT).show();
      }
    }
  }
