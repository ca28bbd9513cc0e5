/*
 * Runs the city screen: touches on the activity scroll the CityView, and a press that lifts near
 * where it started picks a tile and routes the tap to a building screen, the stock screen, another
 * city or a build list. Child screens report back through onActivityResult, which turns their
 * results into messages sent over the ServerConnection. The PlayerState singleton holds the
 * current city id and level, which tap handling and result handling both read and change. The
 * CityView drag fields are shared between onTouchEvent and handleMapTap. onCreate sets up server,
 * cityView and menu before the other callbacks use them.
 */
package com.ixlaren.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.BitmapCache;
import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.AppRater;
import com.ixlaren.android.pe.data.ServerConnection;
import com.ixlaren.android.pe.stock.StockTabActivity;
import com.ixlaren.android.pe.widget.TutorialView;

import java.util.HashMap;
import java.util.Map;

/**
 * My City
 *
 */
public class CityActivity extends MyActivity
{
    /**
     * Request codes matched in onActivityResult; handleMapTap starts screens with BUILDING_REQUEST
     * and PICK_NEW_BUILDING.
     */
    private static final int BUILDING_REQUEST = 5;
    private static final int PICK_NEW_BUILDING = 4;
    private static final int PICK_NEW_CITY = 2;
    private final PlayerState gameSession;
    CityView cityView;
    private MainMenuController menu;
    private int screenHeight;
    private int screenWidth;
    private ServerConnection server;
    private TutorialView tutorialView;
    /**
     * Counts taps since the last reset; isFirstTap lets only the first one open a screen. onResume
     * resets it, and so do taps that open nothing, so further taps made before a screen returns
     * are ignored.
     */
    private int clickCount = 0;

    /**
     * Scheduled in onWindowFocusChanged while training or upgrade cells are pending, and cancelled
     * in onDestroy.
     */
    private CityRefreshHandler refreshTimer;

    public CityActivity()
    {
        gameSession = PlayerState.getInstance();
        refreshTimer = new CityRefreshHandler(this);
    }

    /**
     * Only on Jelly Bean (API 16) is the window forced out of full screen and the bar_empty view
     * shown; every other SDK level runs full screen. It looks up a view, so it must run after
     * setContentView.
     */
    private void applyWindowFlags()
    {
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            findViewById(R.id.bar_empty).setVisibility(View.VISIBLE);
        } else
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * A lift counts as a tap only if it is under 10 pixels from dragOriginX/Y on both axes. For
     * example, down at (100,100) and up at (105,108) is a tap, but up at (112,100) is not. A move
     * that strays further sets the origin to -1000, so a drag never reaches the branches below.
     * pickTile is given the bundle, and TILE and ID are read from it afterwards, with -1 and 0 as
     * defaults.
     */
    private void handleMapTap(int x, int y)
    {
        Bundle bundle = new Bundle();
        if (Math.abs(x - cityView.dragOriginX) < 10 && Math.abs(y - cityView.dragOriginY) < 10)
        {
            GridPoint pt = cityView.pickTile(x, y, bundle);
            // Because && short-circuits, isFirstTap is called and clickCount bumped only when a
            // tile was picked.
            if (pt != null && isFirstTap())
            {
                Map<String, Object> building = gameSession.findByXY(pt.x, pt.y);
                if (building != null)
                {
                    Intent buildingIntent = new Intent(CityActivity.this, BuildingActivity.class);
                    // A value of the wrong type makes a cast throw ClassCastException; it is
                    // logged, and the intent still starts with the extras put before it.
                    try
                    {
                        buildingIntent.putExtra("BID", (Integer) building.get("BID"));
                        buildingIntent.putExtra("T", ((String) building.get("T")));
                        buildingIntent.putExtra("L", ((Integer) building.get("L")));
                    } catch (Exception ex)
                    {
                        Log.e("P", ex.toString());
                        ex.printStackTrace();
                    }

                    startActivityForResult(buildingIntent, BUILDING_REQUEST);
                } else
                {
                    int tile = bundle.getInt("TILE", -1);

                    // clickCount stays at 1 here, so taps are ignored until onResume resets it
                    // when this activity comes back.
                    if (tile == 20)
                    {
                        Intent storeintent = new Intent(this, StockTabActivity.class);
                        startActivity(storeintent);
                    } else if (tile == 21 || tile == 22)
                    {
                        // The city is switched at once only if it is known locally, but the server
                        // is queried either way; no screen opens, so the tap count is reset.
                        long cityID = bundle.getLong("ID", 0L);
                        Map<String, Object> city = gameSession.findCity(cityID);
                        if (city != null)
                        {
                            gameSession.currentCityId = cityID;
                            gameSession.currentLevel = (Integer) city.get("CL");
                            cityView.bindToCity(this, gameSession.currentLevel);
                        }
                        sendCityQuery(cityID);
                        clickCount = 0;
                    } else if (tile > 0)
                    {
                        // The build list gets the picked bundle plus a filter built from the tile,
                        // e.g. tile 3 gives "level=1 and pos=3"; the choice returns as
                        // PICK_NEW_BUILDING.
                        Intent buildListIntent = new Intent(this, BuildListActivity.class);
                        buildListIntent.putExtras(bundle);
                        buildListIntent.putExtra("SQL", "level=1 and pos=" + tile);
                        startActivityForResult(buildListIntent, PICK_NEW_BUILDING);
                    } else
                    {
                        // Tile 0, a negative tile, or the -1 default when no TILE was put: nothing
                        // opens, and the count resets.
                        clickCount = 0;
                    }

                }
            }
        }
    }

    /**
     * Sends op BN with the city, building type and grid position; onActivityResult passes X and Y
     * as -1 when the result lacked them.
     */
    private void sendNewBuildingNotice(long cityID, int x, int y, String building)
    {
        Map<String, Object> message = new HashMap();
        message.put("OP", "BN");
        message.put("CID", cityID);
        message.put("T", building);
        message.put("X", x);
        message.put("Y", y);
        server.send(message);
    }

    /**
     * Used for every op BuildingActivity returns except BC and BA, and keyed by building id rather
     * than EID.
     */
    private void sendBuildingAction(String action, int buildingId)
    {
        Map<String, Object> buildingMessage = new HashMap();
        buildingMessage.put("OP", action);
        buildingMessage.put("CID", gameSession.currentCityId);
        buildingMessage.put("BID", buildingId);
        server.send(buildingMessage);
    }

    /**
     * Runs only when the stored TUTOR value is exactly 1; the default 0 skips it. It reads
     * screenWidth and screenHeight, so onCreate calls it after taking the display metrics.
     */
    private void showTutorial()
    {
        if (gameSession.getLong("TUTOR", 0L) != 1L)
            return;

        tutorialView = (TutorialView) LayoutInflater.from(this).inflate(R.layout.tutorial, null);
        // MATCH_PARENT in both directions, so the overlay covers the whole layout.
        addContentView(tutorialView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tutorialView.initView();

        // Offsets by half the screen, e.g. -240 and -350 on a 480x800 display.
        tutorialView.addWidget(R.id.city, R.string.tutor_story, -screenWidth / 2, -screenHeight / 2 + 50, 0, 150, true);
        tutorialView.addWidget(R.id.bar_resource, R.string.tutor_resource, 0, 0, 0, 0, false);
        tutorialView.addWidget(R.id.bottom_layout, R.string.tutor_menu, 0, 0, 0, 0, false);

        // For even heights -screenHeight / 2 + screenHeight - 130 equals screenHeight / 2 - 130,
        // 270 at height 800. This row of five buttons shares that value; the next row uses 65
        // instead, giving 335.
        tutorialView.addWidget(R.id.btn_place, R.string.tutor_place, -160, -screenHeight / 2 + screenHeight - 130, 0, 0, true);
        tutorialView.addWidget(R.id.btn_worldview, R.string.tutor_map, -160, -screenHeight / 2 + screenHeight - 130, 0, 0, true);
        tutorialView.addWidget(R.id.btn_char, R.string.tutor_lord, -160, -screenHeight / 2 + screenHeight - 130, 0, 0, true);
        tutorialView.addWidget(R.id.btn_msg, R.string.tutor_mail, -160, -screenHeight / 2 + screenHeight - 130, 0, 0, true);
        tutorialView.addWidget(R.id.btn_report, R.string.tutor_report, -160, -screenHeight / 2 + screenHeight - 130, 0, 0, true);

        tutorialView.addWidget(R.id.btn_ally, R.string.tutor_alliance, -160, -screenHeight / 2 + screenHeight - 65, 0, 0, true);
        tutorialView.addWidget(R.id.btn_friend, R.string.tutor_friend, -160, -screenHeight / 2 + screenHeight - 65, 0, 0, true);
        tutorialView.addWidget(R.id.btn_top, R.string.tutor_leaderboard, -160, -screenHeight / 2 + screenHeight - 65, 0, 0, true);
        tutorialView.addWidget(R.id.btn_shop, R.string.tutor_shop, -160, -screenHeight / 2 + screenHeight - 65, 0, 0, true);
        tutorialView.addWidget(R.id.btn_help, R.string.tutor_help, -160, -screenHeight / 2 + screenHeight - 65, 0, 0, true);
    }

    /**
     * Only the request and result codes checked below act; anything else is ignored. Result codes
     * 2 and 3 match the ones CityListActivity sets.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            default:
                break;
            case PICK_NEW_BUILDING:
                if (resultCode == Activity.RESULT_OK)
                {
                    int x = data.getIntExtra("X", -1);
                    int y = data.getIntExtra("Y", -1);
                    String building = data.getStringExtra("T");
                    sendNewBuildingNotice(gameSession.currentCityId, x, y, building);
                }
                break;
            case PICK_NEW_CITY:
            {
                long selectedCityId;
                // Switches city the same way a tap on tile 21 or 22 does in handleMapTap.
                if (resultCode == 2)
                {
                    selectedCityId = data.getLongExtra("ID", 0L);
                    Map<String, Object> city = gameSession.findCity(selectedCityId);
                    if (city != null)
                    {
                        gameSession.currentCityId = selectedCityId;
                        gameSession.currentLevel = (Integer) city.get("CL");
                        cityView.bindToCity(this, gameSession.currentLevel);
                    }

                    sendCityQuery(selectedCityId);
                    break;
                }
                if (resultCode == 3) // 世界
                {
                    // ACT 2 comes from the locate-and-select choice in CityListActivity; that city
                    // is queried before the world view opens. The world view gets all of the
                    // result's extras plus ownWorld.
                    if (data.getIntExtra("ACT", 0) == 2)
                    {
                        selectedCityId = data.getLongExtra("ID", 0L);
                        sendCityQuery(selectedCityId);
                    }

                    Intent worldIntent = new Intent(CityActivity.this, WorldActivity.class);
                    worldIntent.putExtras(data);
                    worldIntent.putExtra("WORLD", gameSession.ownWorld);
                    startActivity(worldIntent);
                }
                break;
            }
            case BUILDING_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                {
                    int bid = data.getIntExtra("BID", 0);
                    int eid = data.getIntExtra("EID", 0);
                    String op = data.getStringExtra("OP");

                    // BC and BA both send the EID extra; every other op goes out with BID.
                    if (op.equals("BC")) //取消建造
                    {
                        sendBuildCancel(op, eid);
                    } else if (op.equals("BA"))//终止建造
                    {
                        sendBuildAbort(op, eid);
                    } else
                    {
                        sendBuildingAction(op, bid);
                    }
                }
                break;
        }
    }

    /**
     * Builds the same message as sendBuildAbort: the given op, the current city and EID.
     */
    private void sendBuildCancel(String op, int eid)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", op);
        m.put("CID", gameSession.currentCityId);
        m.put("EID", eid);
        server.send(m);
    }

    private void sendBuildAbort(String op, int eid)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", op);
        m.put("CID", gameSession.currentCityId);
        m.put("EID", eid);
        server.send(m);
    }

    /**
     * Increments before comparing, so it is true once per reset of clickCount and false for every
     * later call.
     */
    private boolean isFirstTap()
    {
        clickCount ++;
        return clickCount == 1;
    }

    /**
     * With no active session the activity finishes and the process exits. Otherwise it binds the
     * server, wires the main menu to the city view, and stores the display size that showTutorial
     * uses.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city);
        applyWindowFlags();
        if (!gameSession.active)
        {
            finish();
            System.exit(0);
        } else
        {
            server = new ServerConnection(this);
            server.bind();
            cityView = (CityView) findViewById(R.id.city);

            menu = new MainMenuController(this, false, cityView);
            menu.bindClickListeners();

            DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;

            showTutorial();
            AppRater.showRateDialogIfNeeded(this);
        }
    }

    /**
     * Sends op QC for one city. handleMapTap and onActivityResult call it after a city switch,
     * even when the city was not found locally.
     */
    public void sendCityQuery(long cityId)
    {
        Map<String, Object> m = new HashMap();
        m.put("OP", "QC");
        m.put("CID", cityId);
        server.send(m);
    }

    /**
     * Clears the current level's city layer sprites while holding the lock on its sprites
     * collection. It then empties the shared bitmap cache, stops the refresh timer and unbinds the
     * server.
     */
    protected void onDestroy()
    {
        MapLayer mapLayer = MapLoader.getInstance(null).cityLayers.get(gameSession.currentLevel);
        if (mapLayer != null)
        {
            synchronized (mapLayer.sprites)
            {
                mapLayer.clearSprites();
            }
        }

        BitmapCache.getInstance().clear();

        refreshTimer.cancelRefresh();
        server.unbind();
        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();
        menu.closePanels();
    }

    /**
     * Each menu key press toggles the MainMenuController panels; the Menu argument is unused.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        this.menu.togglePanels();
        return true;
    }

    /**
     * Resetting clickCount lets taps open screens again after one opened from handleMapTap
     * returns.
     */
    protected void onResume()
    {
        super.onResume();
        menu.closePanels();
        server.attach();
        clickCount = 0;
    }

    /**
     * ACTION_DOWN records the point twice. dragOrigin stays put for tap detection, while dragStart
     * follows each move so the offset changes by the delta. For example, down at (200,300) then a
     * move to (230,290) adds 30 and -10 to the offset. ACTION_UP zeroes dragStart and passes the
     * point to handleMapTap. Every event wakes the render thread and is consumed.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction())
        {
            case MotionEvent.ACTION_MOVE:
            {
                // Moves do nothing until the view's render thread exists, though the wake below
                // still runs.
                if (cityView.getRenderThread() == null)
                {
                    break;
                }

                // dragStart is zero after ACTION_UP, so a move without a preceding down does not
                // scroll.
                if ((cityView.dragStartX != 0) && (cityView.dragStartY != 0))
                {
                    cityView.offsetX += x - cityView.dragStartX;
                    cityView.offsetY += y - cityView.dragStartY;
                    cityView.dragStartX = x;
                    cityView.dragStartY = y;
                    cityView.clampOffset();
                }

                // Within 10 pixels of the press point the selection stays. Beyond that, the origin
                // is parked at -1000 so this press can no longer count as a tap, and selectTileAt
                // is called with (0, 0).
                if ((Math.abs(x - cityView.dragOriginX) < 10) && (Math.abs(y - cityView.dragOriginY) < 10))
                {
                    break;
                }

                cityView.dragOriginX = -1000;
                cityView.dragOriginY = -1000;
                cityView.selectTileAt(0, 0);
                break;
            }
            case MotionEvent.ACTION_DOWN:
            {
                cityView.dragOriginX = x;
                cityView.dragOriginY = y;
                cityView.dragStartX = x;
                cityView.dragStartY = y;
                cityView.selectTileAt(x, y);
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                cityView.dragStartX = 0;
                cityView.dragStartY = 0;
                handleMapTap(x, y);
            }
        }
        cityView.wakeRenderThread();
        return true;
    }

    /**
     * On regaining focus, for example after a child screen closes, the view is rebound to the
     * current level, which a tap or a result may have changed. It then refreshes the menu status
     * and schedules a refresh with 1000 when any training or upgrade cell is pending.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            cityView.bindToCity(this, gameSession.currentLevel);
            menu.refreshStatus();
            if (gameSession.trainingCells.size() > 0 || gameSession.upgradeCells.size() > 0)
            {
                refreshTimer.scheduleRefresh(1000);
            }
        }
    }


}
