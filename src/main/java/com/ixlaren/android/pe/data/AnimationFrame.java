package com.ixlaren.android.pe.data;

import android.graphics.Bitmap;

/**
 * One frame of a map sprite's animation: how long it shows (ms), its bitmap, and the cell of the
 * bitmap it shows (style 0..3). Stored exactly as given, without any checks.
 */
public class AnimationFrame
{
    public int duration = 0;
    public Bitmap bitmap = null;
    public int style = 0;

    public AnimationFrame(int duration, Bitmap bitmap, int style)
    {
        this.duration = duration; this.bitmap = bitmap; this.style = style;
    }
}
