/*
 * Caches one list row's views in the row's tag, so a reused row skips the findViewById lookups.
 */
package com.ixlaren.android.pe.activity;

import android.widget.CheckBox;
import android.widget.TextView;

class ViewHolder {
   CheckBox checkBox;
   TextView timeView;
   TextView endTimeView;
   TextView titleView;
}
