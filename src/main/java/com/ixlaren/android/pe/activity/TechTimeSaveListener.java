/*
 * Saves the hour picked for a tech item and sends the item use with that hour. The value is stored
 * in the activity's preferences under the tech key, where ItemUseClickListener reads it to start
 * the next picker.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

import java.util.Map;

class TechTimeSaveListener implements
		DialogInterface.OnClickListener {
  final ItemUseClickListener parent;
  private final RepeatNumberEditor hourPicker;
  private final Map params;
    TechTimeSaveListener(ItemUseClickListener itemUseClickListener, Map params, RepeatNumberEditor hourPicker){
      parent = itemUseClickListener;
      this.params = params;
      this.hourPicker = hourPicker;	
    }
    
    public void onClick(DialogInterface dialog, int id) {
      try {
        SharedPreferences settings = parent.charActivity.getPreferences(
            Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putLong((String) params.get("tech"),
            hourPicker.getValue());
        // commit writes synchronously, so the hour is stored before the request goes out.
        editor.commit();
        // Coordinates are 0, and the hour goes as decimal text, for example "12".
        parent.charActivity.sendItemUse(
            parent.charActivity.selectedItem.key, 1, 0, 0,
            String.valueOf(hourPicker.getValue()));
      } catch (NumberFormatException e) {
        MessageUtil.makeToast(parent.charActivity, R.string.err_location, Toast.LENGTH_SHORT).show();
      }
    }
  }
