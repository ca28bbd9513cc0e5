/*
 * Decides how to use the selected item, once its use button is pressed, from the item's parameter
 * map. A c_move of 0 opens a coordinate dialog handled by MoveConfirmListener; tech i_inv with
 * both min and max opens an hour picker handled by TechTimeSaveListener. Any other item is sent at
 * once with zero coordinates and no extra value.
 */
package com.ixlaren.android.pe.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixlaren.android.pe.R;

import java.util.Map;

class ItemUseClickListener implements
		DialogInterface.OnClickListener {
	
final CharItemActivity charActivity;
/**
 * Item parameters; c_move, min and max must be Integers when present, or the casts below throw.
 */
private final Map params;
	
	ItemUseClickListener(CharItemActivity charItemActivity, Map params){
	this. charActivity = charItemActivity;
	this.params = params;
	}

	public void onClick(DialogInterface dialog, int id) {
		// containsKey keeps a missing key away from the cast; a c_move other than 0 falls through
		// to the other branches.
		if (params.containsKey("c_move")
				&& ((Integer) params.get("c_move")).intValue() == 0) {
			View placeEntry = LayoutInflater.from(charActivity).inflate(
					R.layout.place_entry, null);
			EditText xText = (EditText) placeEntry.findViewById(R.id.x);
			EditText yText = (EditText) placeEntry.findViewById(R.id.y);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					charActivity);
			 
			// The dialog title is the "NA" entry of the current city.
			String msg = (String) charActivity.playerData.findCity(charActivity.playerData.currentCityId).get("NA");
			builder.setTitle(msg);
			builder.setView(placeEntry);
			builder.setNegativeButton(R.string.item_cancel,
					null);		
			builder.setPositiveButton(R.string.item_use,
					new MoveConfirmListener(this, xText, yText));
			builder.show();
		} else if (params.get("tech") != null
				&& params.get("tech")
						.equals("i_inv")) {
			Integer min = (Integer) params.get("min");
			Integer max = (Integer) params.get("max");
			// Without both bounds there is nothing to pick, so the item is used directly like a
			// plain one.
			if (min != null && max != null) {
				View hourEntry = LayoutInflater.from(charActivity).inflate(
						R.layout.hour_entry, null);
				RepeatNumberEditor hourPicker = new RepeatNumberEditor(
						(EditText) hourEntry.findViewById(R.id.hour),
						(ImageButton) hourEntry.findViewById(R.id.btn_plus),
						(ImageButton) hourEntry.findViewById(R.id.btn_minus),
						null);
				hourPicker.setRange(min.intValue(),
						max.intValue());
				SharedPreferences settings = charActivity.getPreferences(
						Context.MODE_PRIVATE);
				// Starts at the hour last saved under this tech key, or at 12 when none was saved.
				Long lastValue = settings.getLong(
						(String) params.get("tech"), 12L);
				hourPicker.setValue(lastValue);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						charActivity);
				builder.setTitle(R.string.item_hour_hint);
				builder.setView(hourEntry);
				builder.setNegativeButton(R.string.item_cancel,
						null);
				// TechTimeSaveListener stores the picked hour for next time and then sends it.
				builder.setPositiveButton(R.string.item_use,
						new TechTimeSaveListener(this, params, hourPicker));
				builder.show();
			} else {
				charActivity.sendItemUse(
						charActivity.selectedItem.key, 1, 0, 0,  null);
			}
		} else {
			charActivity.sendItemUse(charActivity.selectedItem.key, 1, 0, 0, null);
		}
	}				
}
