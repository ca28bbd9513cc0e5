/*
 * Cycles the editor's value on click: 0 becomes 1, 1 becomes the maximum, and any other value
 * becomes 0.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class NumberToggleClickListener implements View.OnClickListener {
	
	final RepeatNumberEditor owner;
	
	NumberToggleClickListener(RepeatNumberEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		long value = this.owner.getValue();
		long newValue = value != 0 ? (value != 1 ? 0 : this.owner.maxValue) : 1;
		// Set through the text, so afterTextChanged still applies the range.
		this.owner.editText.setText(String.valueOf(newValue));

	}

}
