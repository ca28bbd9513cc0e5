/*
 * Caches the four child views of a message row so MessageListAdapter need not look them up on
 * every bind.
 */
package com.ixlaren.android.pe.activity;

import android.widget.ImageView;
import android.widget.TextView;

class MessageViewHolder {
	ImageView icon;
	TextView text;
	TextView shortText;
	TextView time;
}
