/*
 * Orders objects by String.compareTo, the case-sensitive order of their UTF-16 code units; both
 * arguments are cast to String, so any other type throws ClassCastException.
 */
package com.ixlaren.android.pe.activity;

import java.util.Comparator;

class StringComparator implements Comparator {
	final CharItemActivity activity;
	
	StringComparator(CharItemActivity activity) { this.activity = activity; }
	
	public int compareStrings(String a, String b) {
		return a.compareTo(b);
	}
	
	@Override
	public int compare(Object a, Object b){
		return compareStrings((String)a, (String)b);
	}
}
