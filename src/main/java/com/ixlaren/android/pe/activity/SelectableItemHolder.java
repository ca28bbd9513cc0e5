package com.ixlaren.android.pe.activity;

import android.widget.CheckBox;
import android.widget.TextView;

/*
 * Views of one SelectableUserAdapter row
 */
class SelectableItemHolder {
	/**
	 * Filled once on inflation and reused through the view tag.
	 */
	CheckBox checkBox;
	TextView nameView;
	TextView time1View;
	TextView time2View;
}
