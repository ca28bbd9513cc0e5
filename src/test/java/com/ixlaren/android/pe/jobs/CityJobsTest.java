package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.BuildingActivity;
import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.CityListActivity;
import com.ixlaren.android.pe.activity.CityView;
import com.ixlaren.android.pe.activity.TileRenderThread;
import com.ixlaren.android.pe.activity.WorldActivity;
import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;
import com.ixlaren.android.pe.stock.StockTabActivity;
import com.ixlaren.android.pe.widget.TutorialView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** B1-B5: the city screen, building, the building screen, city info, the place list. */
@RunWith(RobolectricTestRunner.class)
public class CityJobsTest
{
  private Phone phone;
  private CityActivity city;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  private static PlayerState state()
  {
    return PlayerState.getInstance();
  }

  /** Launcher to the city screen; waits for the city query's reply (buildings and construction). */
  private void openCity() throws Exception
  {
    city = (CityActivity) phone.startToCity();
    phone.waitFor("the city's construction queue", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().constructions != null && state().cityBuildings != null;
      }
    });
  }

  private CityView view()
  {
    return (CityView) city.findViewById(R.id.city);
  }

  /** Every text one frame of the city map draws. */
  private List<String> frameTexts()
  {
    final List<String> texts = new ArrayList<String>();
    Canvas canvas = Phone.textCanvas(texts);
    new TileRenderThread(view(), view().getHolder(), city, null).drawFrame(canvas);
    return texts;
  }

  /** A finger taps the site (x, y) of the city map. */
  private void tap(int x, int y)
  {
    CityView v = view();
    int ox = (Integer) ReflectionHelpers.getField(v, "offsetX"), oy = (Integer) ReflectionHelpers.getField(v, "offsetY");
    int px = (v.getWidth() - 128) / 2 + ox + (x - y) * 64 + 64 + 3;
    int py = (v.getHeight() - 64) / 2 + oy + (x + y) * 32 + 32 + 3;
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
    phone.idle();
  }

  /** The screen the city started last, built (the city is paused, as under a screen on top). */
  private Activity follow()
  {
    startedFor = shadowOf(phone.app).peekNextStartedActivity();
    ReflectionHelpers.callInstanceMethod(city, "onPause");
    return phone.follow();
  }

  /** The screen over the city closed: the city gets its result, comes back and has the focus. */
  private void back(Activity top)
  {
    if (shadowOf(top).getResultIntent() != null)
      shadowOf(city).receiveResult(startedFor, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
    ReflectionHelpers.callInstanceMethod(city, "onResume");
    city.onWindowFocusChanged(true);
    phone.idle();
  }

  private Intent startedFor;

  /** Texts the view draws. */
  private static List<String> drawn(View v)
  {
    final List<String> texts = new ArrayList<String>();
    v.draw(new Canvas(Bitmap.createBitmap(Math.max(v.getWidth(), 1), 100, Bitmap.Config.ARGB_8888))
    {
      @Override
      public void drawText(String text, float x, float y, Paint paint)
      {
        texts.add(text);
      }

      @Override
      public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
      {
      }
    });
    return texts;
  }

  /** The main menu's bottom handle: the construction ticker, titled with the city's name. */
  private Button handle()
  {
    return (Button) city.findViewById(R.id.bottom_panel).findViewById(R.id.panel_handle);
  }

  private String text(Activity a, int id)
  {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  // B1: the city's buildings with their levels, training countdowns, the site under construction
  // and its ticker; the menu key opens the panels with the resources, the clock and the shield
  @Test
  public void cityScreenShowsTheCityAndTheMenuPanels() throws Exception
  {
    openCity();
    view().centerOnTile(5, 5);
    assertTrue(frameTexts().containsAll(Arrays.asList("1", "2")));     // the castle's and the farm's levels
    phone.waitFor("a training under way", () -> !state().trainingCells.isEmpty());
    GridPoint barracks = state().trainingCells.keySet().iterator().next();
    view().centerOnTile(barracks.x, barracks.y);
    String training = state().trainingCells.get(barracks).get("NAME") + " 0:0";
    assertTrue(frameTexts() + " has " + training, frameTexts().toString().contains(training));
    phone.waitFor("the farm being built up", () -> state().constructionCells.contains(new GridPoint(3, 7)));
    phone.waitFor("the ticker", () ->
    {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // its redraw each second
      return drawn(handle()).toString().matches(".*Farm, 2->3, 0:(10:00|09:\\d\\d).*");
    });
    assertEquals(View.INVISIBLE, city.findViewById(R.id.radar).getVisibility());    // nothing feeds it here

    assertEquals(View.GONE, city.findViewById(R.id.btn_cityview).getVisibility());
    city.onPrepareOptionsMenu(null);       // the menu key
    phone.idle();
    assertEquals(Arrays.asList("500", "800", "5,000", "200", "30"), Arrays.asList(text(city, R.id.gold_stock),
        text(city, R.id.food_stock), text(city, R.id.gold_capacity), text(city, R.id.food_production), text(city, R.id.food_unkeep)));
    assertEquals(Arrays.asList("120", "170"), Arrays.asList(text(city, R.id.gold_growth), text(city, R.id.food_growth)));
    assertTrue(text(city, R.id.time), text(city, R.id.time).matches("\\d{1,2}-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertEquals(View.VISIBLE, city.findViewById(R.id.layout_invince).getVisibility());
    assertTrue(text(city, R.id.invince_time), text(city, R.id.invince_time).matches("0?1:59:\\d\\d|0?2:00:00"));
    phone.waitForEquals("Highmoor", () -> handle().getText().toString());
    assertTrue(drawn(city.findViewById(R.id.bar_resource)).containsAll(Arrays.asList("500", "800", "120", "170")));
  }

  // B1: a drag pans the map; the next-city gate switches to the other city; the market tile
  @Test
  public void panNextCityAndMarket() throws Exception
  {
    openCity();
    CityView v = view();
    for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
      cb.surfaceCreated(v.getHolder());    // the map's render thread starts
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 200, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 190, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 130, 190, 0));
    assertEquals(Arrays.asList(-20, -10), Arrays.asList(ReflectionHelpers.getField(v, "offsetX"), ReflectionHelpers.getField(v, "offsetY")));
    assertNull("a drag opens nothing", shadowOf(phone.app).peekNextStartedActivity());
    for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks())
      cb.surfaceDestroyed(v.getHolder());

    tap(5, 1);
    assertEquals(StockTabActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    ReflectionHelpers.callInstanceMethod(city, "onResume");

    int mark = phone.mark();
    tap(0, 11);                            // no gate to a previous city with two cities
    assertNull(shadowOf(phone.app).peekNextStartedActivity());
    tap(11, 0);                            // the next city's gate
    assertEquals(2002, ((Number) phone.waitForOp("QC", mark).get("CID")).intValue());
    assertEquals(1, state().currentLevel);
    phone.waitFor("Lowmere's buildings", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().cityBuildings.size() == 1 && "Lowmere".equals(state().currentCity.get("NA"));
      }
    });
    assertEquals(2002, state().currentCityId);
    phone.waitForEquals("Lowmere", () -> handle().getText().toString());
  }

  // B1: the tutorial overlay when the server sets TUTOR, the rate prompt from the seventh launch,
  // the back key's quit question
  @Test
  public void tutorialRatePromptAndQuitQuestion() throws Exception
  {
    phone.server.world.config().put("TUTOR", 1);
    phone.app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 6)
        .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
    openCity();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());          // the rate prompt
    assertEquals(7, phone.app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    ShadowDialog.getLatestDialog().dismiss();

    ViewGroup root = (ViewGroup) city.findViewById(android.R.id.content);
    View tutorial = root.getChildAt(root.getChildCount() - 1);
    assertTrue(tutorial instanceof TutorialView);
    assertEquals(View.VISIBLE, tutorial.getVisibility());
    tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 80, 0));   // on the city, the first step
    phone.idle();
    assertTrue(Phone.texts(tutorial).startsWith(city.getString(R.string.tutor_story)));

    view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(city.getString(R.string.alert_quit_text), shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    phone.clickDialog(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(city.isFinishing());
  }

  // B2: a tap on an empty site lists what may be built there; the pick is built (BN)
  @Test
  public void buildOnAnEmptySite() throws Exception
  {
    openCity();
    tap(7, 3);                             // the mine's site
    ExpandableListActivity list = (ExpandableListActivity) follow();
    assertEquals("level=1 and pos=5", list.getIntent().getStringExtra("SQL"));
    ExpandableListAdapter adapter = list.getExpandableListAdapter();
    assertEquals(1, adapter.getGroupCount());
    assertEquals("Gold mine", ((Troop) adapter.getGroup(0)).name);
    int mark = phone.mark();
    list.onGroupCollapse(0);               // the pick
    assertTrue(list.isFinishing());
    back(list);
    Map<String, Object> bn = phone.waitForOp("BN", mark);
    assertEquals(Arrays.asList(2001, "mine", 7, 3), Arrays.asList(((Number) bn.get("CID")).intValue(), bn.get("T"), bn.get("X"), bn.get("Y")));
    phone.waitFor("the new mine", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().findByXY(7, 3) != null && state().constructionCells.contains(new GridPoint(7, 3));
      }
    });
    assertEquals(0, state().findByXY(7, 3).get("L"));
  }

  /** A tap on the building at (x, y): its screen with the tab of that tag. */
  private Activity openBuilding(int x, int y, String tab)
  {
    tap(x, y);
    host = (TabActivity) follow();
    assertEquals(BuildingActivity.class, host.getClass());
    return phone.openTab(host, tab);
  }

  private TabActivity host;

  /** The building screen closed: its close tab, or a tab screen that finished (which finishes it). */
  private void closeHost()
  {
    if (!host.isFinishing())
    {
      assertTrue(host.getCurrentActivity().isFinishing());
      host.finishFromChild(host.getCurrentActivity());
    }
    phone.closeTabs(host);
    back(host);
  }

  /** Asks the stand-in's city again, as the city screen does on a switch, after a change there. */
  private void requery(final String key, final int value) throws Exception
  {
    city.sendCityQuery(2001);
    phone.waitFor("the city's " + key, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ((Number) state().currentCity.get(key)).intValue() == value;
      }
    });
  }

  private Map<String, Object> section(int bid)
  {
    return state().findConstruction(bid);
  }

  private static boolean shown(Activity a, int id)
  {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  // B3: the castle's level data and costs; upgrading is refused for want of gold, then of food,
  // then queued (BU); the building screen then shows the countdown with cancel and speed-up
  @Test
  public void upgradeChecksGoldAndFoodThenQueues() throws Exception
  {
    openCity();
    Activity up = openBuilding(5, 5, "upgrade");
    assertEquals("Castle (Lv.1)", text(up, R.id.name));
    double discount = 1 - state().getTechBonus("bu_cost", 0);      // techs lower building costs
    String cost = (int) (800 * discount) + " ";
    assertEquals(Arrays.asList("Lv. 2", cost, cost, state().formatTime((long) (1200 * discount))), Arrays.asList(text(up, R.id.up_level),
        text(up, R.id.cost_gold_up), text(up, R.id.cost_food_up), text(up, R.id.cost_time_up)));
    assertEquals(up.getResources().getColor(R.color.red), ((TextView) up.findViewById(R.id.cost_gold_up)).getCurrentTextColor());
    up.findViewById(R.id.btn_upgrade).performClick();
    assertEquals(up.getString(R.string.err_gold), ShadowToast.getTextOfLatestToast());
    assertFalse(host.isFinishing());
    host.getTabHost().setCurrentTabByTag("");      // the close tab
    closeHost();

    phone.server.world.get("cities", 2001).put("GO", 900);
    phone.server.world.get("cities", 2001).put("FO", 700);
    requery("GO", 900);
    up = openBuilding(5, 5, "upgrade");
    up.findViewById(R.id.btn_upgrade).performClick();
    assertEquals(up.getString(R.string.err_food), ShadowToast.getTextOfLatestToast());
    host.getTabHost().setCurrentTabByTag("");
    closeHost();

    phone.server.world.get("cities", 2001).put("FO", 900);
    requery("FO", 900);
    up = openBuilding(5, 5, "upgrade");
    int mark = phone.mark();
    up.findViewById(R.id.btn_upgrade).performClick();
    closeHost();
    Map<String, Object> bu = phone.waitForOp("BU", mark);
    assertEquals(Arrays.asList(2001, 3001), Arrays.asList(((Number) bu.get("CID")).intValue(), ((Number) bu.get("BID")).intValue()));
    phone.waitFor("the castle's upgrade", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return section(3001) != null;
      }
    });
    assertEquals(Arrays.asList(1, 2), Arrays.asList(section(3001).get("FL"), section(3001).get("TL")));

    up = openBuilding(5, 5, "upgrade");
    assertTrue(shown(up, R.id.btn_accelerate) && shown(up, R.id.btn_upcancel));
    assertFalse(shown(up, R.id.btn_upgrade) || shown(up, R.id.btn_downgrade) || shown(up, R.id.btn_destroy));
    assertTrue(text(up, R.id.cost_time_up), text(up, R.id.cost_time_up).matches("0:(10:00|09:5\\d)"));
  }

  // B3: the farm's construction sped up (BA: done at once), its next level barred by the castle's,
  // a downgrade (BD) and its cancel (BC)
  @Test
  public void speedUpDowngradeAndCancel() throws Exception
  {
    openCity();
    Activity up = openBuilding(3, 7, "upgrade");
    assertTrue(shown(up, R.id.btn_accelerate));
    up.findViewById(R.id.btn_accelerate).performClick();
    assertEquals(up.getString(R.string.alert_accelerate), shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    int mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    closeHost();
    assertEquals(3901, ((Number) phone.waitForOp("BA", mark).get("EID")).intValue());
    phone.waitFor("the farm at level 3", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return section(3002) == null && state().findBuildingByBid(3002).get("L").equals(3);
      }
    });

    up = openBuilding(3, 7, "upgrade");
    assertFalse(up.findViewById(R.id.btn_upgrade).isEnabled());         // level 4 needs the castle at 4
    assertEquals("Castle (Lv.4)", text(up, R.id.req1));
    up.findViewById(R.id.btn_downgrade).performClick();
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    closeHost();
    assertEquals(3002, ((Number) phone.waitForOp("BD", mark).get("BID")).intValue());
    phone.waitFor("the farm's downgrade", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return section(3002) != null;
      }
    });
    assertEquals(Arrays.asList(3, 2), Arrays.asList(section(3002).get("FL"), section(3002).get("TL")));

    up = openBuilding(3, 7, "upgrade");
    assertFalse(shown(up, R.id.btn_accelerate));
    up.findViewById(R.id.btn_downcancel).performClick();
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    closeHost();
    phone.waitForOp("BC", mark);
    phone.waitFor("no construction", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return section(3002) == null;
      }
    });
    assertEquals(3, state().findBuildingByBid(3002).get("L"));
  }

  // B3: destroying needs the player's code (base 36 of the id): a wrong one is refused (BB); B2's
  // rule: a building whose requirement (the castle) is gone cannot be picked
  @Test
  public void destroyNeedsThePlayersCode() throws Exception
  {
    openCity();
    Activity up = openBuilding(5, 5, "upgrade");
    up.findViewById(R.id.btn_destroy).performClick();
    assertEquals(up.getString(R.string.alert_destroy), shadowOf((AlertDialog) phone.dialog()).getTitle().toString());
    ((EditText) phone.dialog().findViewById(R.id.text)).setText("zz");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(up.getString(R.string.pref_refcode_err), ShadowToast.getTextOfLatestToast());
    assertFalse(host.isFinishing());

    up.findViewById(R.id.btn_destroy).performClick();
    ((EditText) phone.dialog().findViewById(R.id.text)).setText(Long.toString(1001, 36));
    int mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    closeHost();
    assertEquals(3001, ((Number) phone.waitForOp("BB", mark).get("BID")).intValue());
    phone.waitFor("the castle gone", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().findBuildingByBid(3001) == null;
      }
    });

    tap(7, 3);                             // without a castle a mine cannot be built
    ExpandableListActivity list = (ExpandableListActivity) follow();
    list.getExpandableListAdapter().getGroupView(0, true, null, list.getExpandableListView());
    list.onGroupCollapse(0);
    assertFalse(list.isFinishing());
  }

  // B4: the city info tab shows the city; an empty name is not sent, a blank one is refused by the
  // server, a name is sent (CN) and shown
  @Test
  public void renameTheCity() throws Exception
  {
    openCity();
    Activity info = openBuilding(5, 5, "city");
    assertEquals(Arrays.asList("Highmoor", "1"), Arrays.asList(text(info, R.id.name), text(info, R.id.level)));
    int mark = phone.mark();
    info.findViewById(R.id.btn_rename).performClick();
    assertFalse(info.isFinishing());
    ((EditText) info.findViewById(R.id.new_name)).setText("  ");      // sent, and refused by the server
    info.findViewById(R.id.btn_rename).performClick();
    closeHost();
    assertEquals("  ", phone.waitForOp("CN", mark).get("NA"));
    phone.waitFor("the refusal", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "A city needs a name.".equals(ShadowToast.getTextOfLatestToast());
      }
    });
    assertEquals("Highmoor", state().findCity(0).get("NA"));

    info = openBuilding(5, 5, "city");
    mark = phone.mark();
    ((EditText) info.findViewById(R.id.new_name)).setText("Stonewatch");
    info.findViewById(R.id.btn_rename).performClick();
    closeHost();
    Map<String, Object> cn = phone.waitForOp("CN", mark);
    assertEquals(Arrays.asList(2001, "Stonewatch"), Arrays.asList(((Number) cn.get("CID")).intValue(), cn.get("NA")));
    phone.waitFor("the new name", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "Stonewatch".equals(state().findCity(0).get("NA"));
      }
    });
    city.onWindowFocusChanged(true);
    assertEquals("Stonewatch", handle().getText().toString());
  }

  private void waitForMask(final int mo) throws Exception
  {
    phone.waitFor("mask " + mo, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().getProtection() == mo;
      }
    });
  }

  // B4: a protection box is sent when the screen closes (CM); PvP after its question (CM 8),
  // after which the button stays off
  @Test
  public void protectionMaskAndPvp() throws Exception
  {
    openCity();
    Activity info = openBuilding(5, 5, "city");
    assertTrue(shown(info, R.id.mask_pvp) && info.findViewById(R.id.mask_pvp).isEnabled());
    ((CheckBox) info.findViewById(R.id.mask_spy)).setChecked(true);
    int mark = phone.mark();
    host.getTabHost().setCurrentTabByTag("");
    closeHost();
    assertEquals(4, phone.waitForOp("CM", mark).get("MO"));
    waitForMask(4);

    info = openBuilding(5, 5, "city");
    assertTrue(((CheckBox) info.findViewById(R.id.mask_spy)).isChecked());
    info.findViewById(R.id.mask_pvp).performClick();
    assertEquals(info.getString(R.string.city_hint_pvp), shadowOf((AlertDialog) phone.dialog()).getMessage().toString());
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(8, phone.waitForOp("CM", mark).get("MO"));
    waitForMask(8);                       // PvP alone: the boxes are sent again as the screen closes
    mark = phone.mark();
    host.getTabHost().setCurrentTabByTag("");
    closeHost();
    assertEquals(4, phone.waitForOp("CM", mark).get("MO"));
    waitForMask(12);

    info = openBuilding(5, 5, "city");
    assertFalse(info.findViewById(R.id.mask_pvp).isEnabled());
    assertTrue(((CheckBox) info.findViewById(R.id.mask_spy)).isChecked());
  }

  // B4: abandoning needs the player's code (CA on); while it runs the city can be reclaimed (CA off)
  @Test
  public void abandonAndReclaim() throws Exception
  {
    openCity();
    Activity info = openBuilding(5, 5, "city");
    assertTrue(shown(info, R.id.btn_abandon) && !shown(info, R.id.btn_reclaim));
    info.findViewById(R.id.btn_abandon).performClick();
    ((EditText) phone.dialog().findViewById(R.id.text)).setText("1");
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(info.getString(R.string.pref_refcode_err), ShadowToast.getTextOfLatestToast());
    assertFalse(info.isFinishing());
    info.findViewById(R.id.btn_abandon).performClick();
    ((EditText) phone.dialog().findViewById(R.id.text)).setText(Long.toString(1001, 36));
    int mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    closeHost();
    assertEquals(true, phone.waitForOp("CA", mark).get("ABANDON"));
    phone.waitFor("the abandon under way", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().getAbandonTimeLeft() > 86000;
      }
    });

    info = openBuilding(5, 5, "city");
    assertTrue(shown(info, R.id.btn_reclaim) && !shown(info, R.id.btn_abandon));
    mark = phone.mark();
    info.findViewById(R.id.btn_reclaim).performClick();
    closeHost();
    assertEquals(false, phone.waitForOp("CA", mark).get("ABANDON"));
    phone.waitFor("the abandon called off", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().getAbandonTimeLeft() == 0;
      }
    });
  }

  /** The main menu's place button, then the tab. */
  private ListActivity openPlaces(String tab)
  {
    city.findViewById(R.id.btn_place).performClick();
    host = (TabActivity) follow();
    return (ListActivity) phone.openTab(host, tab);
  }

  /** The rows once the list has them all with their numbers (N), as the rows show them. */
  private List<String> rows(final ListActivity list, final int count) throws Exception
  {
    phone.waitFor(count + " rows", new Callable<Boolean>()
    {
      public Boolean call()
      {
        ListAdapter a = list.getListAdapter();
        return a != null && a.getCount() == count && (count == 0 || ((Map<?, ?>) a.getItem(count - 1)).containsKey("N"));
      }
    });
    List<String> rows = new ArrayList<String>();
    for (int i = 0; i < count; i++)
      rows.add(Phone.texts(list.getListAdapter().getView(i, null, list.getListView())).trim().replace('\n', ' '));
    return rows;
  }

  private static void menu(ListActivity list, int item, int position)
  {
    RoboMenuItem mi = new RoboMenuItem(item);
    mi.setGroupId(position);
    list.onContextItemSelected(mi);
  }

  private static int y(int y)
  {
    return PlayerState.offsetByType(1, y);    // a city's Y in its country row
  }

  // B5: the own cities with their levels (CL); a tap on a row selects that city (QC)
  @Test
  public void placeListSelectsACity() throws Exception
  {
    openCity();
    int mark = phone.mark();
    ListActivity list = openPlaces("city");
    assertNotNull(phone.waitForOp("CL", mark));
    assertEquals(Arrays.asList("Highmoor (12," + y(34) + ") 1", "Lowmere (52," + y(8) + ") 2"), rows(list, 2));
    mark = phone.mark();
    shadowOf(list.getListView()).performItemClick(1);
    closeHost();
    assertEquals(2002, ((Number) phone.waitForOp("QC", mark).get("CID")).intValue());
    assertEquals(2002, state().currentCityId);
    assertEquals(1, state().currentLevel);
  }

  // B5: favourites: listed (UFQ), a city added to them, one moved to the top, one removed (UFU)
  @Test
  public void favouritesAddMoveRemove() throws Exception
  {
    openCity();
    int mark = phone.mark();
    ListActivity favs = openPlaces("favorite");
    assertNotNull(phone.waitForOp("UFQ", mark));
    assertEquals(Arrays.asList("Brennhall (16,35) 2"), rows(favs, 1));

    ListActivity cities = (ListActivity) phone.openTab(host, "city");
    rows(cities, 2);
    mark = phone.mark();
    menu(cities, 5, 0);                   // Highmoor to the favourites
    Map<String, Object> ufu = phone.waitForOp("UFU", mark);
    assertEquals(Arrays.asList(2001, 0), Arrays.asList(((Number) ufu.get("ID")).intValue(), ufu.get("ACT")));
    favs = (ListActivity) phone.openTab(host, "favorite");
    assertEquals("Highmoor", rows(favs, 2).get(0).split(" ")[0]);

    mark = phone.mark();
    menu(favs, 5, 1);                     // Brennhall to the top
    phone.waitForOp("UFU", mark);
    final ListActivity shown = favs;
    phone.waitFor("Brennhall on top of the list", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "Brennhall".equals(((Map<?, ?>) shown.getListAdapter().getItem(0)).get("NA"));
      }
    });
    mark = phone.mark();
    menu(favs, 6, 1);                     // Highmoor removed
    assertEquals(1, phone.waitForOp("UFU", mark).get("ACT"));
    assertEquals("Brennhall", rows(favs, 1).get(0).split(" ")[0]);
  }

  // B5: a city located on the world map; typed coordinates, a bad number refused
  @Test
  public void locateAndGoToCoordinates() throws Exception
  {
    openCity();
    ListActivity list = openPlaces("city");
    rows(list, 2);
    int mark = phone.mark();
    menu(list, 3, 1);                     // locate Lowmere
    closeHost();
    Intent world = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(WorldActivity.class.getName(), world.getComponent().getClassName());
    assertEquals(Arrays.asList(52, y(8), 1), Arrays.asList(world.getIntExtra("X", -1), world.getIntExtra("Y", -1), world.getIntExtra("WORLD", -1)));

    list = openPlaces("city");
    assertFalse(list.findViewById(R.id.btn_goto).isEnabled());
    ((EditText) list.findViewById(R.id.x)).setText("99999999999");
    ((EditText) list.findViewById(R.id.y)).setText("5");
    list.findViewById(R.id.btn_goto).performClick();
    assertEquals(list.getString(R.string.err_location), ShadowToast.getTextOfLatestToast());
    assertFalse(list.isFinishing());
    ((EditText) list.findViewById(R.id.x)).setText("20");
    list.findViewById(R.id.btn_goto).performClick();
    closeHost();
    world = shadowOf(phone.app).getNextStartedActivity();
    assertEquals(Arrays.asList(20, 5), Arrays.asList(world.getIntExtra("X", -1), world.getIntExtra("Y", -1)));
    Thread.sleep(300);
    for (Map<String, Object> r : phone.server.received.subList(mark, phone.mark()))
      assertFalse("no city query", "QC".equals(r.get("OP")));

    // the list on its own, without the places screen: typed coordinates are its own result
    list = phone.open(CityListActivity.class, null);
    ((EditText) list.findViewById(R.id.x)).setText("7");
    ((EditText) list.findViewById(R.id.y)).setText("8");
    list.findViewById(R.id.btn_goto).performClick();
    assertEquals(3, shadowOf(list).getResultCode());
    assertEquals(Arrays.asList(7, 8), Arrays.asList(shadowOf(list).getResultIntent().getIntExtra("X", -1),
        shadowOf(list).getResultIntent().getIntExtra("Y", -1)));
  }
}
