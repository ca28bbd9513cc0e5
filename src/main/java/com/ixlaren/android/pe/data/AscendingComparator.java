/*
 * Orders PendingRecord objects by sortKey from smallest to largest by returning the difference
 * narrowed to int; compare casts both arguments to PendingRecord.
 */
package com.ixlaren.android.pe.data;

import java.util.Comparator;

class AscendingComparator implements Comparator
{
    final PlayerState owner;

    AscendingComparator(PlayerState parent)
    {
        owner = parent;
    }

    public int compareRecords(PendingRecord r1, PendingRecord r2)
    {
        return (int)(r1.sortKey - r2.sortKey);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return compareRecords((PendingRecord) o1, (PendingRecord) o2);
    }
}
