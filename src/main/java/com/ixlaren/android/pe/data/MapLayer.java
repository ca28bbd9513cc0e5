/*
 * Holds one map layer: an optional grid of MapCell rows indexed cells[y][x] and a map of sprites,
 * each stored under itself as key. putSprite places a sprite either exactly or at the nearest free
 * cell found by findFreePoint's ring search. When the sprite's bitmap is wider than a tile,
 * putSprite then spreads bitmap-less copies over the neighbouring cells. putSprite, spreadSprite
 * and removeSpritesInRect lock the sprite map; findFreePoint, getSprite and clearSprites do not.
 */
package com.ixlaren.android.pe.data;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapLayer {

	public int width;

	public int height;

	public Map<GridPoint, MapSprite> sprites;

	/**
	 * Indexed [row][column]. The array is null for layers built without cell data, and
	 * replaceCellType and addCellSprites then do nothing.
	 */
	public MapCell[][] cells;

	public boolean cellsAllocated;

	public boolean ready;

	final MapLoader loader;

	/**
	 * Pixel width of one cell, used to decide how many cells a wide bitmap covers.
	 */
	private int tileSize = 100;

	public MapLayer(MapLoader loader_, int tileSize) {
		loader = loader_;
		this.tileSize = tileSize;
		sprites = new HashMap();
		cellsAllocated = false;
		ready = true;
	}

	// point number index on the square ring at distance layer around (x1, y1)
	private GridPoint spiralPoint(int x1, int y1, int layer, int index) {
		GridPoint point = new GridPoint();
		// index % 4 picks the side of the ring and index / 4 the step along it. For centre (5,5)
		// and layer 1, indexes 0 to 7 give (4,4), (6,4), (6,6), (4,6), (5,4), (6,5), (5,6) and
		// (4,5).
		switch (index % 4) {
		case 0:
			point.x = (short) (x1 - layer + (index / 4 % (layer * 2)));
			point.y = (short) (y1 - layer);
			break;
		case 1:
			point.x = x1 + layer;
			point.y = y1 - layer + (index / 4 % (layer * 2));
			break;
		case 2:
			point.x = x1 + layer - (index / 4 % (layer * 2));
			point.y = y1 + layer;
			break;
		case 3:
			point.x = x1 - layer;
			point.y = y1 + layer - (index / 4 % (layer * 2));
			break;
		}
		// Negative coordinates are clamped to 0, so near the top or left edge several indexes give
		// the same point.
		point.x = Math.max(point.x, 0);
		point.y = Math.max(point.y, 0);
		return point;
	}

	public GridPoint findFreePoint(int centerX, int centerY, boolean first) {
		GridPoint point = new GridPoint(centerX, centerY);
		// Layer 0 is the centre alone and is handled apart, because spiralPoint's modulo by layer
		// * 2 would divide by zero there. Layers 1 to 9 each test 8 × layer ring points, and null
		// comes back when all of them are taken.
		for (int layer = 0; layer < 10; ++layer) {
			int sector = layer * 8;
			if (sector != 0) {
				for (int index = 0; index < sector; ++index) {
					point = spiralPoint(centerX, centerY, layer, index);
					Object s = sprites.get(point);
					if (s == null) {
						return point;
					}
				}
			} else {
				Object s = sprites.get(point);
				if (s == null) {
					return point;
				} else if (first) {
					// With first set, an occupied centre gives null at once instead of searching
					// the rings.
					break;
				}
			}
		}
		return null;
	}

	public void clearSprites() {
		sprites.clear();
	}

	public void allocateCells(int width, int height) {
		cells = new MapCell[height][width];
		cellsAllocated = true;
	}

	/**
	 * Converts at most max matching cells in row order. A max of 0 or less never equals the count,
	 * so then every matching cell is converted.
	 */
	public void replaceCellType(int oldType, int newType, int max) {
		if (cells != null) {
			int count = 0;
			for (int j = 0; j < height; ++j) {
				for (int i = 0; i < width; ++i) {
					if (cells[j][i].type == oldType) {
						cells[j][i].type = (byte) newType;
						count++;
						if (count == max) {
							return;
						}
					}
				}
			}
		}
	}

	public void removeSpritesInRect(int minX, int minY, int maxX, int maxY) {
		synchronized (sprites) {
			for (Iterator i = sprites.keySet().iterator(); i.hasNext();) {
				GridPoint point = (GridPoint) i.next();
				// The rectangle is half-open, so sprites exactly at maxX or maxY are kept.
				if (point.x >= minX && point.x < maxX && point.y >= minY
						&& point.y < maxY) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Fills the sizeX by sizeY block that ends at (cellX, cellY) and extends toward smaller
	 * coordinates. For example, size 2 at (5,5) adds (5,4), (4,5) and (4,4). The copies carry no
	 * bitmap, and cells that already hold a sprite are left as they are.
	 */
	public void spreadSprite(int cellX, int cellY, int sizeX, int sizeY,
			MapSprite sprite) {
		for (int y = cellY; y > cellY - sizeY; --y) {
			for (int x = cellX; x > cellX - sizeX; --x) {
				if (x != cellX || y != cellY) {
					if (x >= 0 && x < width && y >= 0 && y < height) {
						synchronized (sprites) {
							MapSprite temp = new MapSprite(sprite);
							temp.x = x;
							temp.y = y;
							temp.bitmap = null;
							if (sprites.get(temp) == null) {
								sprites.put(temp, temp);
							}
						}
					}
				}
			}
		}
	}

	public void putSprite(int gridX, int gridY, MapSprite sprite, boolean exact) {
		synchronized (sprites) {
			if (sprite != null) {
				if (!exact) {
					// When no free cell is found, the sprite keeps its own coordinates and is
					// stored there.
					GridPoint found = findFreePoint(gridX, gridY, false);
					if (found != null) {
						sprite.x = found.x;
						sprite.y = found.y;
						sprite.screenX = found.x;
						sprite.screenY = found.y;
					}
				}
				sprites.put(sprite, sprite);
			} else {
				GridPoint point = new GridPoint(gridX, gridY);
				sprites.remove(point);
			}
		}
		if (sprite != null) {
			Bitmap bitmap = sprite.bitmap;
			// Animated sprites have no bitmap, so the size of the first frame is used instead.
			if (bitmap == null && sprite.frames != null) {
				AnimationFrame frame = sprite.frames.get(0);
				bitmap = frame.bitmap;
			}
			if (bitmap != null) {
				int w = bitmap.getWidth();
				if (w > tileSize) {
					// A 250-pixel bitmap on 100-pixel tiles rounds to 3 and covers 3 × 3 cells,
					// while 140 pixels rounds to 1 and covers only its own cell.
					int cellSize = Math.round((float) w / tileSize);
					if (cellSize > 1) {
						spreadSprite(sprite.x, sprite.y, cellSize, cellSize, sprite);
					}
				}
			}
		}
	}

	public void addCellSprites(int cellType, long id, String name,
			String description, Bitmap bitmap) {
		if (cells != null) {
			for (int j = 0; j < height; ++j) {
				for (int i = 0; i < width; ++i) {
					if (cells[j][i].type == cellType) {
						MapSprite sprite = new MapSprite(id, name, description,
								bitmap, i, j);
						// The screen position adds the cell's own offsets to the grid position.
						sprite.screenX = i + cells[j][i].offsetX;
						sprite.screenY = j + cells[j][i].offsetY;
						putSprite(i, j, sprite, true);
					}
				}
			}
		}
	}

	public MapSprite getSprite(int x, int y) {
		return sprites.get(new GridPoint(x, y));
	}

}
