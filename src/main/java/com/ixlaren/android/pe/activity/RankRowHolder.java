/*
 * Caches the six child views of one group ranking row.
 */
package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.TextView;

class RankRowHolder {
	ImageView icon;
	TextView position;
	TextView text;
	TextView subtext;
	TextView score;
	TextView note;
}
