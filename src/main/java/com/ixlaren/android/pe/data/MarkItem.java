package com.ixlaren.android.pe.data;

/**
 * A marked map position (reply "UM"), shown in the mark list as "name (x,y)".
 */
public class MarkItem
{
    public long id;
    public String name;
    public Integer x;
    public Integer y;

    @Override
    public String toString()
    {
        return name + " (" + x + "," + y + ")";
    }
}
