/*
 * Draws a city map through TileView, pointing it at the MapLoader layer for a city level and
 * publishing that layer as PlayerState.cityLayer.
 */
package com.ixlaren.android.pe.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.PlayerState;

public class CityView extends TileView
{
    private Context activityContext;

    /**
     * Starts on level 0 until CityActivity rebinds it to the current level.
     */
    public CityView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        bindToCity(context, 0);
    }

    /**
     * Calls setFinished before swapping the map. The level must have a loaded layer, since its
     * width and height are read directly.
     */
    public void bindToCity(Context context, int level)
    {
        this.activityContext = context;

        setFocusable(true);

        setFinished();
        tileMap = MapLoader.getInstance(context.getApplicationContext()).cityLayers.get(level);
        tilesWide = MapLoader.getInstance(context.getApplicationContext()).cityLayers.get(level).width;
        tilesHigh = MapLoader.getInstance(context.getApplicationContext()).cityLayers.get(level).height;

        PlayerState gameSession = PlayerState.getInstance();
        gameSession.cityLayer = tileMap;
    }
}
