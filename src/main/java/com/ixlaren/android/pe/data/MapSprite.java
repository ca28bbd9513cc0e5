/*
 * Drawable object on a map layer. It extends GridPoint with its grid position and is stored in
 * MapLayer's sprite map as its own key. A sprite carries either a single bitmap or a list of
 * animation frames, plus an optional overlay. Its screenX and screenY start at the grid position
 * and may be shifted by cell offsets or relocation.
 */
package com.ixlaren.android.pe.data;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

public class MapSprite extends GridPoint {

	/**
	 * Orders sprites by x + y and then by x, as PointComparator does.
	 */
	public static Comparator ORDER_COMPARATOR = new PointComparator();

	public byte kind;

	public long id = 0;

	public String name = ""; // $NON-NLS-1$

	public String description = ""; // $NON-NLS-1$

	public Bitmap bitmap = null;

	public Bitmap overlay = null;

	public int overlayId = 0;

	/**
	 * Drawing position in cell units, which differs from x and y when a cell offset applies.
	 */
	public int screenX;

	public int screenY;

	public int frameIndex = 0;

	public long timestamp = 0;

	public Map attributes;

	public ArrayList<AnimationFrame> frames = null;

	public boolean visible = true;

	public MapSprite(long id_, String name_, String description_,
			Bitmap bitmap_, int x_, int y_, Bitmap overlay_, int overlayId_) {
		super(x_, y_);
		screenX = x_;
		screenY = y_;
		id = id_;
		name = name_;
		description = description_;
		bitmap = bitmap_;
		overlay = overlay_;
		overlayId = overlayId_;
	}

	public MapSprite(long id_, String name_, String description_,
			Bitmap bitmap_, int x_, int y_) {
		super(x_, y_);
		screenX = x_;
		screenY = y_;
		id = id_;
		name = name_;
		description = description_;
		bitmap = bitmap_;
	}

	/**
	 * Animated form: frames takes the place of bitmap, which stays null, and putSprite sizes the
	 * sprite from the first frame.
	 */
	public MapSprite(long id_, String name_, String description_,
			ArrayList frames_, int x_, int y_, byte kind_) {
		super(x_, y_);
		screenX = x_;
		screenY = y_;
		id = id_;
		name = name_;
		description = description_;
		frameIndex = 0;
		timestamp = 0;
		frames = frames_;
		kind = kind_;
	}

	public MapSprite(Bitmap bitmap_, int x_, int y_) {
		super(x_, y_);
		screenX = x_;
		screenY = y_;
		bitmap = bitmap_;
	}

	/**
	 * Copies position, id, name, description and bitmap. Kind, overlay, frameIndex, timestamp,
	 * attributes and frames keep their defaults.
	 */
	public MapSprite(MapSprite other) {
		super(other);
		screenX = other.screenX;
		screenY = other.screenY;
		id = other.id;
		name = other.name;
		description = other.description;
		bitmap = other.bitmap;
	}

}
