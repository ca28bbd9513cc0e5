/*
 * Draws a diamond-shaped tile map on a SurfaceView and turns touches into grid cells. The
 * constructor reads tile size, colors and bitmap names from XML attributes. It loads 31 map tiles
 * and the tree tiles through BitmapCache and prepares the color-filtered Paints. Drawing is handed
 * to a TileRenderThread, which is created with this view when the surface appears and joined when
 * the surface goes away. The scroll offset and map id are restored from the activity's preferences
 * before the thread starts and saved after it stops. pickTile inverts the same projection that
 * centerOnTile uses, and clampOffset keeps the offset inside the map's diamond.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.ResourceIds;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapSprite;
import com.ixlaren.android.pe.data.PlayerState;

import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * TileView: a View-variant designed for handling arrays of "icons" or other
 * drawables.
 * 
 */
public class TileView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Cast to Activity in saveViewState and restoreViewState, so the view must be inflated with an
     * Activity context.
     */
    private Context context;

    /**
     * pickTile reads its cells, sprites, cellsAllocated and ready flags. centerOnTile does nothing
     * while it is null.
     */
    protected MapLayer tileMap = null;
    
    private Shader tileShader;
    Bitmap backgroundBitmap;
    private Random random = new Random();
    
    protected int mapId;
    /**
     * Upper bounds for a cell: row must be below tilesWide and column below tilesHigh.
     */
    protected int tilesWide;
    protected int tilesHigh;
    protected int variant;

    /** Pixel width of a single tile. */
    protected int tileWidth;

    /** Pixel height of a single tile. */
    protected int tileHeight;

    /** Scroll offset of the map in pixels. */
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int dragStartX = 0;
    protected int dragStartY = 0;
    protected int dragOriginX = 0;
    protected int dragOriginY = 0;

    /**
     * -1 on both means no selection. selectTileAt sets them.
     */
    protected int selectedX = -1;
    protected int selectedY = -1;
    
    /** The number of tile columns and rows that the view can display at once. */
    protected int visibleCols;
    protected int visibleRows;

    /**
     * Used by pickTile to place the map origin in the middle of the view.
     */
    protected int viewWidth;
    protected int viewHeight;
    
    /**
     * Scales red, green and blue by 1.5 and alpha by 1.2, with no offsets.
     */
    private final ColorMatrix boostMatrix = new ColorMatrix(new float[] {
    	1.5F, 0, 0, 0, 0, 
    	0, 1.5F, 0, 0, 0,
        0, 0, 1.5F, 0, 0, 
        0, 0, 0, 1.2F, 0 }); 
    
    /**
     * Added to the touch's y in pickTile, shifting the hit test down by this many pixels.
     */
    protected int verticalOffset;
    /**
     * 31 entries, where entry i comes from attribute i of ResourceIds.tileAttrIds.
     */
    protected Bitmap[] mapTiles = null;
    protected Bitmap[] treeTiles = null;
    protected Bitmap maskBitmap = null;
    
    boolean finished = false;

    /**
     * Carries the repeating background shader set up in initFromAttributes.
     */
    final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint basicPaint = new Paint();
	final Paint darkPaint = new Paint();
	final Paint selectedPaint = new Paint();
	final Paint fadedPaint = new Paint();
	final Paint strokePaint = new Paint();
	final Paint borderPaint = new Paint();
	final Paint stretchPaint = new Paint();
	final Paint widePaint = new Paint();
	final Paint skewPaint = new Paint();

	/**
	 * A TreeMap compares keys only with ORDER_COMPARATOR, so two sprites it ranks equal share one
	 * entry.
	 */
	SortedMap<MapSprite, MapSprite> sortedObjects = new TreeMap<MapSprite, MapSprite>(MapSprite.ORDER_COMPARATOR);
	
    final PlayerState appConfig = PlayerState.getInstance();
	/**
	 * Null until surfaceCreated; a new thread is created each time the surface is created.
	 */
	private TileRenderThread renderThread;

    /**
     * Constructs a TileView for the provided context and the attribute set
     * provided. Specific attributes we expect to be able to set are the height
     * and width of each and every tile, as well as the resource to be used as
     * the tileset.
     * 
     * @param context
     * @param attrs
     */
    public TileView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFromAttributes(context, attrs);
        
        // Surface callbacks drive the render thread's start and stop.
        getHolder().addCallback(this);
        
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Attribute positions in viewAttrIds: 0 tile width (default 100), 1 tile height (default 50),
     * 2 vertical offset, 3 border color, 4 stroke color, 5 background bitmap name, 7 variant, 8
     * mask bitmap name. Position 6 is not read here.
     */
    private void initFromAttributes(Context context, AttributeSet attrs)
    {
        this.context = context;

        BitmapCache cache = BitmapCache.getInstance(context.getApplicationContext());
        
        TypedArray ta = context.obtainStyledAttributes(attrs,
        		ResourceIds.viewAttrIds, 0, 0);
        this.tileWidth = ta.getInt(0, 100);
        this.tileHeight = ta.getInt(1, 50);
        this.verticalOffset = ta.getInt(2, 0);
        // The default has a zero alpha byte, so the border is transparent unless the attribute is
        // set.
        int borderColor = ta.getInt(3, 0x00FFFFFF);
        int strokeColor = ta.getInt(4, 0);
        String bitmap = ta.getString(5);
        this.variant = ta.getInt(7,0);
        
        setMask(cache.getBitmap(ta.getString(8),false));

        // Make sure we always release TypedArrays when done with them.
        ta.recycle();
        
        // Get the group tiles
        ta = context.obtainStyledAttributes(attrs, ResourceIds.tileAttrIds, 0, 0);
        mapTiles = new Bitmap[31];
    	for (int index=0; index<31; index++)  {
    		this.loadBitmap(mapTiles,index,ta.getString(index));
    	}

        // Make sure we always release TypedArrays when done with them.
	   ta.recycle();
        
        // Get the tree tiles
	   String[] array = context.getResources().getStringArray(R.array.tree);
	   this.treeTiles = new Bitmap[array.length];
	   for (int index=0; index<array.length; index++) {
		   this.loadBitmap(this.treeTiles,index,array[index]);
	   }
	   
	   // Seeds the view size and visible tile counts before the real surface size is known.
	   // renderThread is still null, so the wake inside does nothing.
	   this.onSizeChanged(320, 480, 320, 480);

		ColorMatrix darker = new ColorMatrix();
		
		// darker
		darker.setScale(1F, 1F, 1F, 0.5F);
		darkPaint.setColorFilter(new ColorMatrixColorFilter(darker));
		
		// Selected
		ColorMatrix colors = new ColorMatrix();
		// setConcat applies darker first and then boostMatrix: color times 1.5, alpha 0.5 times
		// 1.2 giving 0.6.
		colors.setConcat(boostMatrix, darker);
		selectedPaint.setColorFilter(new ColorMatrixColorFilter(colors));
		
		// Faded
		fadedPaint.setColorFilter(new ColorMatrixColorFilter(boostMatrix));

		// Repeating Tile
		backgroundBitmap = cache.getBitmap(bitmap,true);
		// REPEAT on both axes tiles the background bitmap over any area drawn with tilePaint.
		tileShader = new BitmapShader(backgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		tilePaint.setShader(tileShader);

		// Border
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);

		strokePaint.setColor(strokeColor);

		// Red boost
		colors = new ColorMatrix();
		colors.setScale(1.5F, 1F, 1F, 1F);
		stretchPaint.setColorFilter(new ColorMatrixColorFilter(colors));

		// Red and green boost
		colors = new ColorMatrix();
		colors.setScale(1.2F, 1.2F, 1F, 1F);
		widePaint.setColorFilter(new ColorMatrixColorFilter(colors));

		// Blue tint
		colors = new ColorMatrix();
		colors.setScale(0.7F, 0.7F, 1.2F, 1F);
		skewPaint.setColorFilter(new ColorMatrixColorFilter(colors));
    }


    /**
     * Returns null without a mask, for points above the map origin or for cells outside the map.
     * Otherwise it returns the resolved cell and, if touchInfo is given, stores X, Y and, when
     * available, TILE and ID in it.
     */
    public GridPoint pickTile(int hitX, int hitY, Bundle touchInfo)
    {
    	GridPoint pickCell = null;
    	
    	if (maskBitmap==null) return pickCell;

		// Map-space point relative to the top corner of the center tile. Example: view 320 wide,
		// tile 100, offset 0, touch at 160: (320-100)/2 is 110, so x is 50.
		int x = (hitX - this.offsetX - (this.viewWidth - this.tileWidth)/2);
    	int y = (hitY - this.offsetY - (this.viewHeight - this.tileHeight)/2 + this.verticalOffset);

		// Shifts negative x that is no whole number of tiles by a whole tile so the divisions
		// below round down instead of toward zero. Example with width 100: -30/100 is 0, but
		// -130/100 is -1, while -100 stays -1. The local X stays 70 either way.
		if (x % this.tileWidth < 0) x -= this.tileWidth;
		if (y<0) return pickCell;
		
        // Diamond projection. Example with 100×50 tiles: x 50 and y 60 give y/h 1 and x/w 0, so
        // row 1 and column 1, with local point (50, 10).
        int row = y / tileHeight + x / tileWidth;
        int column = y / tileHeight - x / tileWidth;

        // Resolve where in our tile we touched
        int localX = (x % this.tileWidth + this.tileWidth) % this.tileWidth;
        int localY = (y % this.tileHeight + this.tileHeight) % this.tileHeight;
                
    	
    	int pixel = 0;
    	// getPixel throws for points outside the mask bitmap. The exception is ignored and pixel
    	// stays 0, which is handled like a transparent mask pixel.
    	try {
        	pixel = this.maskBitmap.getPixel(localX, localY);
    	} catch(Exception ex) {}

    	// Outside the tile's mask: move to the neighbouring tile
    	if (pixel==0) {
            if (localX < this.tileWidth/2 && localY < this.tileHeight/2) {
            	row--;
            }
            else if (localX > this.tileWidth/2 && localY < this.tileHeight/2) {
            	column--;
            }
            else if (localX < this.tileWidth/2 && localY > this.tileHeight/2) {
            	column++;
            }
            else if (localX > this.tileWidth/2 && localY > this.tileHeight/2) {
            	row++;
            }
    	}

        if (row >= 0 && column >= 0 && row < this.tilesWide && column < this.tilesHigh) {
        	pickCell = new GridPoint(row,column);
        	
        	byte touchTile = 0;

        	// Cells are indexed [column][row].
        	if (tileMap.cellsAllocated) {
            	touchTile = tileMap.cells[column][row].type;
            	
            	// Resolve true location
            	byte overX = tileMap.cells[column][row].offsetX;
            	byte overY = tileMap.cells[column][row].offsetY;
            	if (overX!=0 || overY!=0) {
            		row += overX;
            		column += overY;
                	touchTile = tileMap.cells[column][row].type;
            	}
        	}
        	
    		// Looked up with the cell before any offset redirect, because pickCell still holds
    		// that cell.
    		MapSprite building = null;
    		if (tileMap.sprites.get(pickCell)!=null) building = tileMap.sprites.get(pickCell);
        	
        	// Only an empty tile on a ready map whose sprite has different x/y and screenX/screenY
        	// is moved to the sprite's screen cell.
        	if (touchTile==0 && tileMap.ready && building!=null 
        	 && (building.x!=building.screenX || building.y!=building.screenY)) {
        		// Resolve to the sprite's position
        		row = building.screenX;
        		column = building.screenY;
        	}

        	// Rebuilt so that the returned point and the touchInfo values reflect every redirect.
        	// The ID is then looked up at this final cell.
        	pickCell = new GridPoint(row,column);
        	
        	if (touchInfo!=null) {
	        	touchInfo.putInt("X", row);
	        	touchInfo.putInt("Y", column);
	        	
	        	if (tileMap.cellsAllocated) {
	        		touchInfo.putInt("TILE", touchTile);
	        	}

	        	if (tileMap.ready && tileMap.sprites.get(pickCell)!=null) {
	        		touchInfo.putLong("ID", tileMap.sprites.get(pickCell).id);
	        	}
        	}
        }

        return pickCell;
    }
    

	/**
	 * @return the renderThread
	 */
	public Thread getRenderThread() {
		return renderThread;
	}
    
    /**
     * Scrolls so that the given tile is centered. Does nothing without a map
     * or for a tile outside of it.
     */
    public void centerOnTile(int row, int column)
    {
        // Rows are bounded by tilesWide and columns by tilesHigh, as in pickTile.
        if (tileMap==null || row<0 || column<0 || row>=this.tilesWide || column>=this.tilesHigh) return;           
        
        // Example with 100×50 tiles: row 3 and column 1 give offsetX -100 and offsetY -100.
        // Feeding the view center back through pickTile gives x 150 and y 125, so row 3 and column
        // 1 again.
        this.offsetX = (-(row-column) * tileWidth) / 2;
        this.offsetY = (-(row+column) * tileHeight) / 2;
    }
    
    public void setMask(Bitmap mask) {
        this.maskBitmap = mask;
    }
    
    public void loadBitmap(Bitmap[] array, int index, String resource) {
    	array[index] = BitmapCache.getInstance(context.getApplicationContext()).getBitmap(resource,true);
    }
    
    /**
     * A coordinate of 0 on either axis clears the selection. A touch that hits no cell leaves the
     * previous selection unchanged.
     */
    public GridPoint selectTileAt(int x, int y) {
    	GridPoint result = null;
    	if (x!=0 && y!=0) {
    		result = this.pickTile(x, y, null);

    		if (result!=null) {
				this.selectedX = result.x;
				this.selectedY = result.y;
    		}
    	} else {
    		this.selectedX = -1;
    		this.selectedY = -1;
    	}
    	
    	return result;
    }
    
	public void wakeRenderThread() {
		if (renderThread!=null) {
	        // Object.notify must be called while holding that object's monitor, and it wakes a
	        // thread waiting on it.
	        synchronized (renderThread) {
	            renderThread.notify();
	        }
		}
	}

	public MapSprite createRandomTree(int row, int column) {
		MapSprite tree = null;

		// The seed depends only on the cell, so a given cell gets the same tree, or none, on every
		// call. About one cell in six gets a tree.
		this.random.setSeed((row+515)*(column+523));
		if (this.random.nextInt(6)==0) {
			int treeIndex = this.random.nextInt(this.treeTiles.length);
			tree = new MapSprite(this.treeTiles[treeIndex],row,column);
		}
		
		return tree;
	}

	/**
	 * Requires a started render thread. It clears running and notifies in case the thread is
	 * waiting, then joins. An interrupted join is logged and retried until the thread has ended.
	 */
	public void stopRenderThread() {
        boolean retry = true;
        renderThread.setRunning(false);
        while (retry) {
            try {
            	synchronized (renderThread) {
            		renderThread.notify();
            	}
            	renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
        		Log.e("P",e.toString());
        		e.printStackTrace();
            }
        }
	}
	
	public void setFinished() {
		finished = true;
	}

	public void saveViewState() {
		SharedPreferences prefs = ((Activity)context).getPreferences(Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt("mPixelX", this.offsetX);
	    editor.putInt("mPixelY", this.offsetY);
	    // Stored in the hosting activity's private preferences, next to any other keys that
	    // activity writes.
	    editor.putInt("mMapID", this.mapId);

	    // Commit editor interaction
	    editor.commit();
	}
	
	public void restoreViewState() {
	    // Load prefs
		SharedPreferences prefs = ((Activity)context).getPreferences(Activity.MODE_PRIVATE);
	    // Each current value is the default, so a missing key leaves that field unchanged.
	    this.offsetX = prefs.getInt("mPixelX", this.offsetX);
	    this.offsetY = prefs.getInt("mPixelY", this.offsetY);
	    this.mapId = prefs.getInt("mMapID", this.mapId);
	}

    /**
     * Keeps the scroll offset within the bounds of the map.
     */
    public void clampOffset()
    {
        float fx = this.offsetX;
        float fy = this.offsetY;
        // whole-number ratio of tile width to tile height
        float ratio = tileWidth / this.tileHeight;
        int max1 = this.tilesWide - 1;
        int max2 = this.tilesHigh - 1;
        
        boolean top = false;
        boolean right = false;
        
        if (ratio*fy - fx > 0F) {
        	this.offsetX = (int) ((ratio*ratio*fx + ratio*fy)/5F);
        	this.offsetY = (int) ((ratio*fx + fy)/5F);
        	top = true;
        }
        if (ratio*fy - fx < -this.tileHeight * ratio * max2) {
        	this.offsetX = (int) ((ratio*fy + ratio*ratio*fx + this.tileHeight * ratio * max2)/5F);
        	this.offsetY = (int) ((ratio*fx + fy - this.tileHeight * ratio * ratio * max2)/5F);
        	right = true;
        }

        // Every test uses the original fx/fy, so a later branch overwrites an earlier projection.
        // When two edges are crossed, the offset snaps to the corner where they meet.
        if (ratio*fy + fx > 0F) {
        	if (top) {
            	this.offsetX = 0;
            	this.offsetY = 0;
        	} else if (right) {
            	this.offsetX = this.tileWidth/2 * max2;
            	this.offsetY = -this.tileHeight/2 * max2;
        	} else {
            	this.offsetX = (int) ((ratio*ratio*fx - ratio*fy)/5F);
            	this.offsetY = (int) ((fy - ratio*fx)/5F);
        	}
        }
        
        // Far edges use max1 (tilesWide - 1) here and max2 (tilesHigh - 1) above, which scale the
        // edge distance by the map's extent.
        if (ratio*fy + fx < -this.tileHeight * ratio * max1) {
        	if (top) {
            	this.offsetX = -this.tileWidth/2 * max1;
            	this.offsetY = -this.tileHeight/2 * max1;
        	} else if (right) {
            	this.offsetX = -(max1-max2) * this.tileWidth/2;
            	this.offsetY = -(max1+max2) * this.tileHeight/2;
        	} else  {
            	this.offsetX = (int) ((ratio*ratio*fx - ratio*fy - this.tileHeight * ratio * max1)/5F);
            	this.offsetY = (int) ((fy - ratio*fx - this.tileHeight * ratio * ratio * max1)/5F);
        	}
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// these are how many tiles in each direction we must draw to cover the
		// portion of the draw area that's exposed
		this.viewWidth = w;
		this.viewHeight = h;
		// Example with 100×50 tiles on a 320×480 view: 320/100+2 gives 5 columns and 480/50+2
		// gives 11 rows.
		this.visibleCols = w / tileWidth + 2;
		this.visibleRows = h / tileHeight + 2;
		// Asks the render thread, if one exists, to draw again at the new size.
		this.wakeRenderThread();
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			this.wakeRenderThread();
		}
    }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
			this.onSizeChanged(width, height, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // Restored before the thread starts, so the first frame uses the saved offset.
        this.restoreViewState();

		// start the animation thread
		renderThread = new TileRenderThread(this, holder, this.context, new TileViewHandler(this));
		// running is set before start so the thread sees it on its first pass.
		renderThread.running = true;
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread is joined before the offsets are saved, so it cannot change them during the
        // save.
        this.stopRenderThread();
		this.saveViewState();
	}
}
