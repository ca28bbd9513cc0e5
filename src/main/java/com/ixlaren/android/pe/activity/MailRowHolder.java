/*
 * Caches the icon, text and two time views of one mail row.
 */
package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.TextView;

class MailRowHolder {
	ImageView icon;
	TextView text;
	TextView time1;
	TextView time2;
}
