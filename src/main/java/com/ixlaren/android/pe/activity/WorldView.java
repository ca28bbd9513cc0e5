/*
 * Tile view of the world map; setupWorld must be called after construction to choose the tile
 * layer and its size from MapLoader.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.MessageUtil;
import com.ixlaren.android.pe.data.PlayerState;

public class WorldView extends TileView {

	private Context context;

	public WorldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setupWorld(Context context) {
		// Kept for the MapLoader lookups and the error toast.
		this.context = context;
		setFocusable(true);
		try {
			// Outside the arena the main layer is shown, inside it the overview layer
			if (PlayerState.getInstance().getDouble("ARENA", 0.0) == 0.0) {
				// Width and height come from the same layer as the tiles, so the tile bounds match
				// the map shown.
				tileMap = MapLoader.getInstance(this.context.getApplicationContext()).mainLayer;
				tilesWide = MapLoader.getInstance(this.context.getApplicationContext()).mainLayer.width;
				tilesHigh = MapLoader.getInstance(this.context.getApplicationContext()).mainLayer.height;
			} else {
				tileMap = MapLoader.getInstance(this.context.getApplicationContext()).overviewLayer;
				tilesWide = MapLoader.getInstance(this.context.getApplicationContext()).overviewLayer.width;
				tilesHigh = MapLoader.getInstance(this.context.getApplicationContext()).overviewLayer.height;
			}
			
		} catch (Exception e) {
			// If the player state or MapLoader fails, a toast is shown and the map fields keep
			// whatever was set before the failure.
			MessageUtil.makeToast(context, R.string.info_world, Toast.LENGTH_SHORT).show();
		}
	}	

}
