/*
 * Caches one map row's three text views, kept as the row's tag.
 */
package com.ixlaren.android.pe.activity;

import android.widget.TextView;

class MapEntryHolder {
	public TextView nameView;
	public TextView subtextView;
	public TextView scoreView;
}
