/*
 * Integer grid coordinate with value equality on x and y. hashCode is consistent with equals,
 * since equal points give equal hashes; for example (1, 2) gives 1*32713+2 = 32715. The copy
 * constructor copies both fields.
 */
package com.ixlaren.android.pe.data;

public class GridPoint
{
    public int x, y;

    public GridPoint() {}

    public GridPoint(int posX, int posY)
    {
        x = posX; y = posY;
    }

    public GridPoint(GridPoint gp)
    {
        x = gp.x; y = gp.y;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean equality = false;
        if ( object instanceof GridPoint )
        {
            GridPoint gp = (GridPoint)object;
            equality = (x == gp.x) && (y == gp.y);
        }
        return equality;
    }

    @Override
    public int hashCode()
    {
        return x*32713+y;
    }

    @Override
    public String toString()
    {
        return "Point("+x+", "+y+")";
    }
}
