package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches references to icon and text view to avoid calling findViewById() on
 * each row.
 */
class PagedTopListHolder {
	/** The icon seen on each row. */
	ImageView icon;
	/** The position seen on each row. */
	TextView position;
	/** The name seen on each row */
	TextView text;
	/** the subtext seen on each row */
	TextView subtext;
	/** the score seen on each row */
	TextView score;
	/** the note seen on each row */
	TextView note;
}
