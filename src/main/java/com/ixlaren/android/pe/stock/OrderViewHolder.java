/*
 * Holds one list row's three TextViews so a reused row skips the findViewById lookups.
 */
package com.ixlaren.android.pe.stock;

import android.widget.TextView;

class OrderViewHolder
{

	TextView titleView;
	TextView timeView;
	TextView dateView;

	OrderViewHolder()
	{
	}
}
