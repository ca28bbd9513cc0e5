/*
 * Orders grid points by x + y and breaks ties by x, so (2,3) comes after (1,4). A null argument
 * makes the pair compare as equal.
 */
package com.ixlaren.android.pe.data;

import java.util.Comparator;

class PointComparator implements Comparator {

	public int comparePoints(GridPoint a, GridPoint b) {
		int diff = 0;
		if (a != null && b != null) {
			diff = a.x + a.y - (b.x + b.y);
			if (diff == 0) {
				if (a.x == b.x && a.y == b.y) {
					return 0;
				} else {
					return a.x - b.x;
				}
			}
		}
		return diff;
	}

	@Override
	public int compare(Object a, Object b) {
		return comparePoints((GridPoint) a, (GridPoint) b);
	}

}
