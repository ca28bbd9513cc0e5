/*
 * Holds one queue row's icon, name text and two time texts, which BuildingListAdapter rebinds on
 * reuse.
 */
package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.TextView;

class ChildViewHolder {
	ImageView icon;
	TextView text;
	TextView time1;
	TextView time2;
}
