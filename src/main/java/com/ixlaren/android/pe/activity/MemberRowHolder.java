package com.ixlaren.android.pe.activity;

import android.widget.TextView;

/**
 * Holds the child views of one member row, kept as the view tag.
 */
class MemberRowHolder {
	TextView text;
	TextView subtext;
	TextView score;
	TextView note;
	TextView time;
}
