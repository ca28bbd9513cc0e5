/*
 * Starts repeated incrementing on a long press by setting holdDirection to 1 and scheduling the
 * first step.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;

class NumberIncrementLongClickListener implements View.OnLongClickListener {
	
	final RepeatNumberEditor owner;
	
	NumberIncrementLongClickListener(RepeatNumberEditor owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View arg0) {
		this.owner.holdDirection = 1;
		this.owner.startRepeat();
		// Returning false lets the click also fire on release, which resets holdDirection.
		return false;
	}

}
