package com.ixlaren.android.pe.data;

import android.graphics.Bitmap;

/**
 * Stores index, bitmap and delay exactly as given, without any checks.
 */
public class AnimationFrame
{
    public int index = 0;
    public Bitmap bitmap = null;
    public int delay = 0;

    public AnimationFrame(int i, Bitmap b, int t)
    {
        index = i; bitmap = b; delay = t;
    }
}
