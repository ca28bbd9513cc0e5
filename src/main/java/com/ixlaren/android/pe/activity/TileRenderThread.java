/*
 * Runs the loop that draws an isometric tile map onto a SurfaceHolder, reading view state, paints
 * and map data from the shared TileView. Each pass of run locks the canvas and calls drawFrame,
 * then waits the delay that drawFrame returns. drawFrame gathers map cells, random trees and map
 * sprites into tileView.sortedObjects, draws them in that map's order, and then draws labels and
 * countdowns on top. Drawing holds the tileMap.sprites and surfaceHolder monitors, and
 * setRunning(false) ends the loop after its current pass.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.MapSprite;

import java.util.Map;
import java.util.Set;

/**
 * Thread that draws the tile map onto the TileView's surface.
 */
public class TileRenderThread extends Thread {
	final TileView tileView;
	/** Surface the frames are drawn onto */
	private SurfaceHolder surfaceHolder;
	/** Whether the render loop keeps running */
	boolean running = false;

	public TileRenderThread(TileView tileView, SurfaceHolder surfaceHolder,
			Context context, Handler handler) {
		this.tileView = tileView;
		this.surfaceHolder = surfaceHolder;
	}

	/**
	 * 根据选中和可见状态选择图块画笔
	 */
	private Paint pickPaint(int col, int row, boolean firstTimeVisible) {
		// Until finished, the selected tile is faded and tiles not yet visible are darkened.
		// Afterwards, tiles in constructionCells are darkened unless selected, and a selected tile outside
		// constructionCells is faded.
		Paint paint = tileView.basicPaint;
		if (!tileView.finished) {
			if (col == tileView.selectedX && row == tileView.selectedY) {
				paint = tileView.fadedPaint;
			} else if (!firstTimeVisible) {
				paint = tileView.darkPaint;
			}
		} else if (tileView.appConfig.constructionCells != null
				&& tileView.appConfig.constructionCells.contains(new GridPoint(col, row))) {
			if (col == tileView.selectedX && row == tileView.selectedY) {
				paint = tileView.selectedPaint;
			} else {
				paint = tileView.darkPaint;
			}
		} else if (col == tileView.selectedX && row == tileView.selectedY) {
			paint = tileView.fadedPaint;
		} else if (tileView.finished) {
			paint = tileView.basicPaint;
		}
		return paint;
	}

	/**
	 * 绘制一个图块的静态图片
	 */
	private void drawTileBitmap(Canvas canvas, Bitmap bitmap, int col, int row,
			Paint paint, int yOffset) {
		if (bitmap == null) {
			return;
		}
		// Isometric projection: a step in col moves half a tile right and down, and a step in row
		// moves half a tile left and down. With a 64x32 tile, col 3 and row 1 give x 64 and y 64
		// before offsets.
		int x = ((col - row) * tileView.tileWidth / 2) + tileView.offsetX;
		int y = ((col + row) * tileView.tileHeight / 2) + tileView.offsetY;
		// These shifts center cell 0,0 in the view when both offsets are 0.
		x += (tileView.viewWidth - tileView.tileWidth) / 2;
		y += (tileView.viewHeight / 2) - tileView.tileHeight / 2;
		// A wider bitmap is centered on the tile, and a taller one keeps its bottom on the tile's
		// bottom before rising by verticalOffset and yOffset. A bitmap 96 pixels high on a
		// 32-pixel tile starts 64 pixels above the tile's top.
		int left = x - (bitmap.getWidth() - tileView.tileWidth) / 2;
		int top = y - (bitmap.getHeight() - tileView.tileHeight)
				- tileView.verticalOffset - yOffset;
		canvas.drawBitmap(bitmap, left, top, paint);
	}

	private void drawTileLabel(Canvas canvas, String label, int col, int row,
			Paint background, Paint foreground) {
		if (col < 0 || row < 0 || col >= tileView.tilesWide
				|| row >= tileView.tilesHigh) {
			return;
		}
		int x = ((col - row) * tileView.tileWidth / 2) + tileView.offsetX;
		int y = ((col + row) * tileView.tileHeight / 2) + tileView.offsetY;
		x += (tileView.viewWidth - tileView.tileWidth) / 2;
		y += (tileView.viewHeight / 2) - tileView.tileHeight / 2;
		// The text size serves as the line height. The label is centered on the tile's middle,
		// with its baseline one line above the tile's bottom, lifted by verticalOffset.
		float height = tileView.borderPaint.getTextSize();
		float width = tileView.borderPaint.measureText(label, 0, label.length());
		int xOffset = (int) (tileView.tileWidth / 2 + x - width / 2);
		int yOffset = (int) (tileView.tileHeight + y - height);
		canvas.drawRect(xOffset, yOffset - height - tileView.verticalOffset, xOffset
				+ width, yOffset - tileView.verticalOffset,
				tileView.strokePaint);
		canvas.drawText(label, xOffset, yOffset - tileView.verticalOffset,
				tileView.borderPaint);
		GridPoint key = new GridPoint(col, row);
		Map<String, Object> message = null;
		long ms = 0;
		// 绘制倒计时
		if (tileView.finished
				&& tileView.appConfig.trainingCells != null
				&& tileView.appConfig.trainingCells.containsKey(key)) {
			// The entry is read while holding the trainingQueues monitor.
			synchronized (tileView.appConfig.trainingQueues) {
				message = tileView.appConfig.trainingCells.get(key);
				if (message != null) {
					// TIME is an absolute time in milliseconds. The countdown shows only before
					// that time, in whole seconds (90,999 ms left shows 90), one text height above
					// the name label.
					ms = ((Number) message.get("TIME")).longValue();
					if (System.currentTimeMillis() < ms) {
						String txt = tileView.appConfig.formatTime((ms - System
								.currentTimeMillis()) / 1000);
						txt = message.get("NAME") + " " + txt;
						width = tileView.borderPaint.measureText(txt, 0, txt.length());
						xOffset = (int) (tileView.tileWidth / 2 + x - width / 2);
						yOffset = (int) (tileView.tileHeight + y - height * 2);
						canvas.drawRect(xOffset, yOffset - height - tileView.verticalOffset,
								xOffset + width, yOffset - tileView.verticalOffset,
								tileView.strokePaint);
						canvas.drawText(txt, xOffset, yOffset - tileView.verticalOffset,
								tileView.borderPaint);
					}
				}
			}
		}
		// 绘制倒计时
		if (tileView.finished && tileView.appConfig.upgradeCells != null
				&& tileView.appConfig.upgradeCells.containsKey(key)) {
			// Same countdown layout for entries in upgradeCells.
			synchronized (tileView.appConfig.upgradeQueue) {
				// This is read under the upgradeQueue monitor. When both maps hold the cell, this
				// countdown is drawn over the training one at the same place.
				message = tileView.appConfig.upgradeCells.get(key);
				if (message != null) {
					ms = ((Number) message.get("TIME")).longValue();
					if (System.currentTimeMillis() < ms) {
						String txt = tileView.appConfig.formatTime((ms - System
								.currentTimeMillis()) / 1000);
						txt = message.get("NAME") + " " + txt;
						width = tileView.borderPaint.measureText(txt, 0, txt.length());
						xOffset = (int) (tileView.tileWidth / 2 + x - width / 2);
						yOffset = (int) (tileView.tileHeight + y - height * 2);
						canvas.drawRect(xOffset, yOffset - height - tileView.verticalOffset,
								xOffset + width, yOffset - tileView.verticalOffset,
								tileView.strokePaint);
						canvas.drawText(txt, xOffset, yOffset - tileView.verticalOffset,
								tileView.borderPaint);
					}
				}
			}
		}
	}

	/**
	 * 绘制图块相关的提示
	 */
	private void drawTileNames(Canvas canvas) {
		int cameraX = tileView.offsetX
				+ (tileView.viewWidth - tileView.tileWidth) / 2;
		int cameraY = tileView.offsetY + (tileView.viewHeight) / 2;
		// The window uses diagonal coordinates, diff = x - y and sum = x + y. With cameraX 128,
		// cameraY 64 and a 64x32 tile, top is -8 and bottom is -4. A sprite then gets a label when
		// its diff is from -8 to -8 + 2*visibleCols and its sum is from -4 to -4 + 2*visibleRows.
		int top = -2 - (cameraY / tileView.tileHeight) - (cameraX / tileView.tileWidth);
		int left = 2 - (cameraY / tileView.tileHeight) + (cameraX / tileView.tileWidth);
		int bottom = top + left;
		top = top - left;
		synchronized (tileView.tileMap.sprites) {
			Set<GridPoint> keys = tileView.tileMap.sprites.keySet();
			for (GridPoint key : keys) {
				int diff = key.x - key.y;
				int sum = key.x + key.y;
				if (diff < top || diff > top + tileView.visibleCols * 2
						|| sum < bottom
						|| sum > bottom + tileView.visibleRows * 2) {
					continue;
				}
				MapSprite sprite = tileView.tileMap.sprites.get(key);
				// A sprite stored off its screen cell is swapped for the sprite at that screen
				// cell. Only a sprite whose x,y equal its screen cell gets a label.
				if (sprite != null
						&& (sprite.x != sprite.screenX || sprite.y != sprite.screenY)) {
					sprite = tileView.tileMap.sprites.get(new GridPoint(
							sprite.screenX, sprite.screenY));
				}
				if (sprite != null && sprite.x == sprite.screenX
						&& sprite.y == sprite.screenY
						&& sprite.description != null
						&& sprite.description.length() > 0) {
					String txt = sprite.description;
					if (txt.length() > 0) {
						// breakText counts the characters that fit one tile width. A longer name
						// keeps one fewer than that count, plus "...": if 10 characters of a
						// 15-character name fit, it shows 9 and "...".
						int chars = tileView.basicPaint.breakText(
								sprite.description, true, tileView.tileWidth,
								null);
						if (chars > 0 && chars < sprite.description.length()) {
							txt = txt.substring(0, chars - 1) + "...";
						}
					}
					drawTileLabel(canvas, txt, sprite.x, sprite.y,
							tileView.strokePaint, tileView.borderPaint);
				}
			}
		}
	}

	/**
	 * Draws one frame of the map and returns the delay in milliseconds before
	 * the next frame is due. Operations are synchronized on surfaceHolder while
	 * canvas is being modified
	 */
	public long drawFrame(Canvas canvas) {
		// One timestamp for the whole frame, so every animated sprite is compared against the same
		// instant.
		final long start = System.currentTimeMillis();
		// Rebuilt from scratch each frame. Each sprite is its own key, so adding it twice keeps
		// one entry, and draw order follows the map's iteration order.
		tileView.sortedObjects.clear();
		int cameraX = tileView.offsetX
				+ (tileView.viewWidth - tileView.tileWidth) / 2;
		int cameraY = tileView.offsetY + (tileView.viewHeight) / 2;
		long frameDelay;
		synchronized (tileView.tileMap.sprites) {
			// The scan walks the screen in half-tile rows: as j grows, row and col go up in turn,
			// and i moves diagonally along one screen row. With both camera quotients at 2, j 0
			// and i 0 give col -4 and row 0; j 1 gives row 1, and j 2 gives col -3 and row 1.
			for (int j = 0; j < tileView.visibleRows * 2; j++) {
				for (int i = -2; i < tileView.visibleCols; i++) {
					int col = j / 2 + i - (cameraY / tileView.tileHeight)
							- (cameraX / tileView.tileWidth);
					int row = (j + 1) / 2 - i - (cameraY / tileView.tileHeight)
							+ (cameraX / tileView.tileWidth);
					MapSprite sprite = null;
					if (col >= 0 && row >= 0 && col < tileView.tilesWide
							&& row < tileView.tilesHigh) {
						// cells is indexed [row][col] only once cellsAllocated is set; a null cell
						// falls through to a random tree.
						if (tileView.tileMap.cellsAllocated
								&& tileView.tileMap.cells[row][col] != null) {
							// 单元地图数据
							byte code = tileView.tileMap.cells[row][col].type; // 图像编号
							byte dx = tileView.tileMap.cells[row][col].offsetX;
							byte dy = tileView.tileMap.cells[row][col].offsetY;
							int screenX = col + dx;
							int screenY = row + dy;
							// 补全dx,dy多个单元的情况
							if (code == 0 && (dx != 0 || dy != 0)) {
								col += dx;
								row += dy;
								code = tileView.tileMap.cells[row][col].type;
							}
							if (code >= 0 && code < tileView.mapTiles.length) {
								sprite = new MapSprite(tileView.mapTiles[code],
										col, row);
								sprite.screenX = screenX;
								sprite.screenY = screenY;
							}
						}
						if (sprite != null && sprite.bitmap != null) {
							tileView.sortedObjects.put(sprite, sprite);
						}
					}
					// Cells off the map, null or out-of-range cells, and sprites without a bitmap
					// go to createRandomTree, which may return null.
					if (sprite == null || sprite.bitmap == null) {
						// 创建的随机树
						sprite = tileView.createRandomTree(col, row);
						if (sprite != null) {
							tileView.sortedObjects.put(sprite, sprite);
						}
					}
				}
			}
			int top, left, bottom;
			// Same diagonal window as drawTileNames, but the diff range is one column wider.
			top = -2 - (cameraY / tileView.tileHeight) - (cameraX / tileView.tileWidth);
			left = 2 - (cameraY / tileView.tileHeight) + (cameraX / tileView.tileWidth);
			bottom = top + left;
			top = top - left;
			Set<GridPoint> keys = tileView.tileMap.sprites.keySet();
			for (GridPoint key : keys) {
				int diff = key.x - key.y;
				int sum = key.x + key.y;
				if ((diff >= top && diff <= top + (tileView.visibleCols + 1)
						* 2 && sum >= bottom && sum <= bottom
						+ tileView.visibleRows * 2)
						|| tileView.sortedObjects.containsKey(key)) {
					MapSprite sprite = tileView.tileMap.sprites.get(key);
					// Only a sprite without a bitmap that sits off its screen cell is redirected
					// to the sprite at that screen cell.
					if (sprite != null && sprite.bitmap == null
							&& (sprite.x != sprite.screenX || sprite.y != sprite.screenY)) {
						sprite = tileView.tileMap.sprites.get(new GridPoint(sprite.screenX,
								sprite.screenY));
					}
					if (sprite != null
							&& (sprite.bitmap != null || sprite.frames != null)) {
						tileView.sortedObjects.put(sprite, sprite);
					}
				}
			}
			// Synchronize to make sure these aren't changed in the middle
			// of drawing
			synchronized (surfaceHolder) {
				canvas.save();
				// Shifting by the offset modulo the background size scrolls the background fill
				// with the map: offsetX 300 over a 256-wide image shifts it by 44.
				canvas.translate(tileView.offsetX
						% tileView.backgroundBitmap.getWidth(), tileView.offsetY
						% tileView.backgroundBitmap.getHeight());
				canvas.drawPaint(tileView.tilePaint);
				canvas.restore();
				/** 下一帧的延迟 **/
				frameDelay = 10 * 1000;
				for (MapSprite sprite : tileView.sortedObjects.values()) {
					Paint paint = pickPaint(sprite.screenX, sprite.screenY,
							sprite.visible);
					if (sprite.bitmap != null) {
						drawTileBitmap(canvas, sprite.bitmap, sprite.x,
								sprite.y, paint, 0);
					} else if (sprite.frames != null && sprite.frames.size() > 0) {
						frameDelay = Math.min(frameDelay, 1000);
						// Once a frame's due time passes, the next frame takes over, wrapping at
						// the end, and becomes due at start plus its duration. A 200 ms frame
						// reached at start 5000 is due at 5200, so the delay drops to 200.
						if (sprite.timestamp <= start) {
							sprite.frameIndex = (sprite.frameIndex + 1)
									% sprite.frames.size();
							sprite.timestamp = start
									+ sprite.frames.get(sprite.frameIndex).duration;
						}
						// The next frame is due when the earliest sprite's frame time passes.
						frameDelay = Math.min(frameDelay, sprite.timestamp
								- start);
						// Frame styles 1, 2 and 3 replace the paint chosen by pickPaint; other
						// styles keep it.
						if (sprite.frames.get(sprite.frameIndex).style == 1) {
							paint = tileView.stretchPaint;
						} else if (sprite.frames.get(sprite.frameIndex).style == 2) {
							paint = tileView.widePaint;
						} else if (sprite.frames.get(sprite.frameIndex).style == 3) {
							paint = tileView.skewPaint;
						}
						
						drawTileBitmap(canvas, sprite.frames.get(sprite.frameIndex).bitmap,sprite.x, sprite.y, paint, 0);
					}
					// The overlay always uses basicPaint and is raised by overlayId pixels.
					if (sprite.overlay != null) {
						drawTileBitmap(canvas, sprite.overlay, sprite.x,
								sprite.y, tileView.basicPaint, sprite.overlayId);
					}
				}
			}
		}
		// Labels are drawn last, over every sprite, after both monitors are released.
		drawTileNames(canvas);
		return frameDelay;
	}

	/**
	 * 是否继续运行
	 */
	public void setRunning(boolean b) {
		running = b;
	}

	@Override
	public void run() {
		Canvas canvas;
		while (running) {
			canvas = null;
			long delay = 0;
			try {
				// lockCanvas returns null when the surface isn't ready, and the delay then stays
				// 0.
				canvas = surfaceHolder.lockCanvas(null);
				if (canvas != null) {
					synchronized (this) {
						delay = drawFrame(canvas);
						delay = Math.max(delay, 0);
					}
				}
			} finally {
				// Unlocking in finally posts the canvas even if drawFrame throws, so the surface
				// isn't left locked.
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			synchronized (this) {
				try {
					// 0 means wait until notified. This happens when no canvas was drawn, or when
					// a frame's remaining time was zero or less. A stop that notified before this
					// block leaves running false: then nothing would wake the wait.
					if (delay == 0) {
						if (running)
							this.wait();
					} else {
						this.wait(delay);
					}
				} catch (InterruptedException e) {
					// An interrupt is only logged, and the loop keeps going while running is true.
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
