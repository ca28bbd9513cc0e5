package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * Views of one server list row
 */
class ServerItemHolder {
	/**
	 * Filled once when a row is inflated, then reused through the view tag.
	 */
	TextView nameView;
	ImageView iconView;
	ProgressBar progressBar;
}
