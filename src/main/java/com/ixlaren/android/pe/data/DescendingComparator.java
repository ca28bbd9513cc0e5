/*
 * Orders PendingRecord objects by sortKey from largest to smallest by subtracting in reverse, r2
 * minus r1, narrowed to int; compare casts both arguments.
 */
package com.ixlaren.android.pe.data;

import java.util.Comparator;

class DescendingComparator implements Comparator
{
    final PlayerState owner;

    DescendingComparator(PlayerState parent)
    {
        owner = parent;
    }

    public int compareRecords(PendingRecord r1, PendingRecord r2)
    {
        return (int)(r2.sortKey - r1.sortKey);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareRecords((PendingRecord) o1, (PendingRecord) o2);
    }
}
