package com.ixlaren.android.pe.activity;

import android.widget.TextView;

/**
 * Caches one top-list row's text views; TopListAdapter stores it as the row's tag.
 */
class TopListViewHolder {
	// These are the text views for each row
	public TextView nameView;
	public TextView subView;
	public TextView scoreView;
}
