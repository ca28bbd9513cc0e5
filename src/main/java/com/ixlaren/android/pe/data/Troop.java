package com.ixlaren.android.pe.data;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One definition record: a building, troop or tech row of game.db (DataLoader), or an item or shop
 * entry of a server reply. The list screens add their runtime fields (counts, costs scaled by
 * bonuses, queues, countdowns) to copies, so the cached catalogue rows keep the table values.
 */
public class Troop implements Cloneable
{
    /** Type key (table type_id, item/shop "T"). */
    public String key;
    /** Marker the tech list clears on its copies. */
    public String tag;
    /** Host building type: where a troop is trained or a tech researched. */
    public String host;
    public String name;
    public String desc;
    /** JSON {type: level} of the buildings or techs needed. */
    public String requirements;
    /** Action letters of a building (u upgrade, t recruit, r research, l lord, g garrison) or troop. */
    public String func;
    /** Image names; bitmap is the loaded icon. */
    public String icon;
    public String image;
    public Bitmap bitmap;
    /** City-map sprite of a building: one image, or images by cell type. */
    public Bitmap mapBitmap;
    public Map<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

    public int show;
    public int level;
    public int currentLevel;
    public int pos;
    /** Most of this building per city; 0 is no limit. */
    public int limit;
    public long count;
    public long available;
    public long assigned;

    public long goldCost;
    public long foodCost;
    /** Seconds to build, train or research. */
    public long timePrice;
    public int pointCost;
    public int tokenCost;
    public int bonus;

    public int goldPerHour;
    public int foodPerHour;
    public int goldCapacity;
    public int foodCapacity;
    public int unkeepGold;
    public int unkeepFood;

    public int healthBase;
    public int damageBase;
    public int armorBase;
    public int speedBase;
    public int carryBase;
    public int range;
    public String damageType;
    public String armorType;
    public String levelText;

    public float value;
    public int costMp;

    public boolean enabled = true;
    /** Rows shown under this one (queued training, research, construction). */
    public List queue;

    /** Tech countdown: seconds in all and left, and the progress fields the tech list resets. */
    public long duration;
    public int remaining;
    public long startedAt;
    public long elapsed;
    public long accrued;
    public boolean checked;

    /** Item fields. */
    public String useFunction;
    public boolean usable = true;
    public boolean sellable;
    public int sellPrice;

    /**
     * A copy whose fields can be changed without touching this record; the sprite images and the
     * queue list are shared until replaced.
     */
    public Troop copy()
    {
        try {
            Troop troop = (Troop) super.clone();
            troop.bitmaps = new HashMap<Integer, Bitmap>(bitmaps);
            return troop;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
