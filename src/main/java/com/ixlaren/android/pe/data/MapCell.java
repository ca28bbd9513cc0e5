package com.ixlaren.android.pe.data;

/**
 * One cell of a map layer as read from a layer file: the tile type and the offset, in cells, to
 * the cell that carries the sprite covering this one.
 */
public class MapCell
{
    public byte type;
    public byte offsetX;
    public byte offsetY;

    public MapCell(byte type, byte offsetX, byte offsetY)
    {
        this.type = type;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
