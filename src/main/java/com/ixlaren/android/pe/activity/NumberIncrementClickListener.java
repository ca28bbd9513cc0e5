/*
 * Single-step increment: a plain tap raises the editor's value by one, while the click that ends a
 * long press only stops the repeat.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class NumberIncrementClickListener implements View.OnClickListener {
	
	final RepeatNumberEditor owner;
	
	NumberIncrementClickListener(RepeatNumberEditor owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View arg0) {
		if (this.owner.holdDirection == 0) {
			this.owner.adjustBy(1);
		}
		// Back to 0, so the repeat loop, which checks this field, stops on release.
		this.owner.holdDirection = 0;

	}

}
