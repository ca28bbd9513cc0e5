package com.ixlaren.android.pe.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Hero implements Cloneable
{
    public String type = null;
    public int level = 0;

    public String icon = "";
    public String image = "";
    
    public Bitmap bitmap = null;
    public Bitmap thumbnail = null;

    public ArrayList<AnimationFrame> frames = null;
    public int color = -1;
    
    /**
     * Shallow copy: bitmap, thumbnail and frames are shared with the original. Hero is
     * Cloneable, so the catch never runs and null is not returned.
     */
    public Hero copy()
    {
        Hero hero = null;
        try {
            hero = (Hero)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return hero;
    }
    
    @Override
    public Object clone()
    {
        return copy();
    }
}
