/*
 * Singleton that holds the game's map layers. These are an empty 3000 × 9000 main layer and a 3000
 * × 3000 overview layer, both with 100-pixel tiles, plus eight city layers read from raw resources
 * with 200-pixel tiles. loadLayer parses each binary resource into a MapLayer cell grid, and clear
 * empties the sprites of the main and city layers.
 */
package com.ixlaren.android.pe.data;

import android.content.Context;
import android.util.Log;

import com.ixlaren.android.pe.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class MapLoader {

	private static volatile MapLoader instance = null;

	public MapLayer mainLayer = null;

	public MapLayer overviewLayer = null;

	public ArrayList<MapLayer> cityLayers = new ArrayList<MapLayer>();

	/**
	 * All resources are read during construction, so the first getInstance call bears the whole
	 * loading cost.
	 */
	private MapLoader(Context context) {
		mainLayer = createLayer(3000, 9000, 100);
		overviewLayer = createLayer(3000, 3000, 100);

		cityLayers.add(loadLayer(context, R.raw.city1, 200));
		cityLayers.add(loadLayer(context, R.raw.city1_1, 200));
		cityLayers.add(loadLayer(context, R.raw.city2, 200));
		cityLayers.add(loadLayer(context, R.raw.city2_1, 200));
		cityLayers.add(loadLayer(context, R.raw.county, 200));
		cityLayers.add(loadLayer(context, R.raw.metropolis, 200));
		cityLayers.add(loadLayer(context, R.raw.state, 200));
		cityLayers.add(loadLayer(context, R.raw.capital, 200));
	}

	/**
	 * The first call needs a non-null context, and until such a call this returns null.
	 */
	public static MapLoader getInstance(Context context_) {
		if (instance == null) {
			synchronized (MapLoader.class) {
				if (instance == null && context_ != null) {
					instance = new MapLoader(context_);
				}
			}
		}
		return instance;
	}

	public MapLayer createLayer(int width, int height, int tileSize) {
		MapLayer layer = new MapLayer(this, tileSize);
		layer.width = width;
		layer.height = height;
		return layer;
	}

	/**
	 * Any read or parse failure gives null, so cityLayers may hold null entries, which clear
	 * skips.
	 */
	public MapLayer loadLayer(Context context, int resourceId, int tileSize) {
		MapLayer layer = new MapLayer(this, tileSize);
		try {
			InputStream stream = context.getResources().openRawResource(
					resourceId);
			BufferedInputStream bis = new BufferedInputStream(stream);
			byte[] buffer = new byte[3];
			// header: width and height as 16-bit little-endian values,
			// followed by 3 bytes per cell, row by row
			bis.read(buffer, 0, 2);
			// Example: the bytes 0x2C and 0x01 give 44 + 256 = 300.
			int width = (buffer[0] & 0xFF) + (((buffer[1] << 8) & 0xFF00)) + 0;
			bis.read(buffer, 0, 2);
			int height = (buffer[0] & 0xFF) + (((buffer[1] << 8) & 0xFF00)) + 0;
			layer.width = width;
			layer.height = height;
			layer.allocateCells(width, height);
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					// Each cell is three raw bytes, handed to MapCell unchanged.
					bis.read(buffer, 0, 3);
					MapCell cell = new MapCell(buffer[0], buffer[1], buffer[2]);
					layer.cells[y][x] = cell;
				}
			}
			bis.close();
		} catch (Exception e) {
			Log.e("P", e.toString());
			layer = null;
		}
		return layer;
	}

	public void clear() {
		mainLayer.clearSprites();
		Iterator it = cityLayers.iterator();
		while (it.hasNext()) {
			MapLayer layer = (MapLayer) it.next();
			if (layer != null) {
				layer.clearSprites();
			}
		}
	}

}
