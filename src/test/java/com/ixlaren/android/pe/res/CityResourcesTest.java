package com.ixlaren.android.pe.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.CityView;
import com.ixlaren.android.pe.activity.TileView;
import com.ixlaren.android.pe.data.DataLoader;
import com.ixlaren.android.pe.data.MapCell;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.MapSprite;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The city screen's data: every city layer in res/raw parses into the cells that CityActivity
 * acts on, each building site leads to buildings in game.db, and the city layout hands TileView
 * the attributes it reads by the fixed ids in ResourceIds.
 */
@RunWith(RobolectricTestRunner.class)
public class CityResourcesTest {

    @Test
    public void cityLayersHoldTheSitesTheCityScreenOpens() {
        Application app = RuntimeEnvironment.getApplication();
        List<MapLayer> layers = MapLoader.getInstance(app).cityLayers;
        assertEquals(8, layers.size());
        DataLoader db = new DataLoader(app).open();
        try {
            for (int level = 0; level < layers.size(); level++) {
                MapLayer layer = layers.get(level);
                assertNotNull("layer " + level, layer);
                int[] count = new int[128];
                for (MapCell[] row : layer.cells) {
                    for (MapCell cell : row) {
                        // A city's own map hides a site by negating its type (e.g. -21: no previous city).
                        if (cell.type != 0) count[Math.abs(cell.type)]++;
                        // A cell that belongs to a bigger object points inside the layer.
                        assertTrue(cell.offsetX <= 0 && cell.offsetY <= 0);
                    }
                }
                assertEquals("castle at (5,5), level " + level, 1, layer.cells[5][5].type);
                assertEquals(1, count[20]); // stock market
                assertEquals(1, count[21]); // previous city
                assertEquals(1, count[22]); // next city
                for (int tile = 1; tile < 20; tile++) {
                    if (count[tile] > 0) {
                        // CityActivity opens BuildListActivity with this filter on a free site.
                        assertNotNull("buildings for site " + tile, db.loadBuildings("level=1 and pos=" + tile));
                    }
                }
            }
        } finally {
            db.close();
        }
    }

    @Test
    public void cityLayoutGivesTileViewItsAttributes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.setTheme(android.R.style.Theme_Light_NoTitleBar);
        MapLoader.getInstance(app);
        CityView view = (CityView) LayoutInflater.from(app).inflate(R.layout.city, null).findViewById(R.id.city);
        assertEquals(128, field(view, "tileWidth"));
        assertEquals(64, field(view, "tileHeight"));
        Bitmap mask = (Bitmap) field(view, "maskBitmap");
        assertEquals(128, mask.getWidth());
        assertEquals(0, mask.getPixel(0, 0));
        assertTrue(mask.getPixel(64, 32) != 0);
        assertNotNull(field(view, "backgroundBitmap"));
        Bitmap[] tiles = (Bitmap[]) field(view, "mapTiles");
        for (int tile : new int[] { 1, 2, 3, 20, 21, 22 }) {
            assertNotNull("tile " + tile, tiles[tile]);
        }
        assertTrue(((Bitmap[]) field(view, "treeTiles")).length > 0);
    }

    @Test
    public void clearSkipsACityLayerThatFailedToLoad() {
        Application app = RuntimeEnvironment.getApplication();
        MapLoader loader = MapLoader.getInstance(app);
        MapLayer layer = loader.cityLayers.get(0);
        // a resource that cannot be read stores a null layer; the layers after it are still cleared
        loader.cityLayers.set(0, loader.loadLayer(app, 0, 200));
        loader.cityLayers.get(1).putSprite(5, 5, new MapSprite(1, "castle", "", null, 5, 5), true);
        try {
            loader.clear();
        } finally {
            loader.cityLayers.set(0, layer);
        }
        assertTrue(loader.cityLayers.get(1).sprites.isEmpty());
    }

    private static Object field(Object view, String name) throws Exception {
        Field f = TileView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }
}
