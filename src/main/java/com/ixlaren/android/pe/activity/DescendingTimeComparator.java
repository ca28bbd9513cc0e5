/*
 * Sorts mail items newest first; the adapter passed in is stored but plays no part in the
 * comparison.
 */
package com.ixlaren.android.pe.activity;

import com.ixlaren.android.pe.data.MailItem;

import java.util.Comparator;

/**
 * comparator to sort mail items by time in descending order 
 */

class DescendingTimeComparator implements Comparator {
	final MailListAdapter adapter;

	DescendingTimeComparator(final MailListAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int compareByTime(final MailItem i1, final MailItem i2) {
		// Second minus first: times 100 and 250 give 150, a positive result, so the item with time
		// 250 sorts first.
		return (int) (i2.time - i1.time);
	}

	public int compare(Object first, Object second) {
		return compareByTime((MailItem) first, (MailItem) second);
	}
}
