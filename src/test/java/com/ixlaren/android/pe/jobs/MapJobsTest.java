package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.FightActivity;
import com.ixlaren.android.pe.activity.MailActivity;
import com.ixlaren.android.pe.activity.MapInfoActivity;
import com.ixlaren.android.pe.activity.MarkListActivity;
import com.ixlaren.android.pe.activity.TileRenderThread;
import com.ixlaren.android.pe.activity.WorldActivity;
import com.ixlaren.android.pe.activity.WorldView;
import com.ixlaren.android.pe.data.MapLayer;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.MapSprite;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** D1-D3: the world map, the map info screen and its buttons, the marks. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest
{
  private Phone phone;
  private ActivityController<WorldActivity> worldCtl;
  private WorldActivity world;
  private int mark;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
  }

  @After
  public void tearDown() throws Exception
  {
    if (worldCtl != null)
      worldCtl.pause().stop().destroy();    // clears the map layer's sprites
    phone.stop();
  }

  private static MapLayer layer()
  {
    return MapLoader.getInstance(null).mainLayer;
  }

  private static PlayerState state()
  {
    return PlayerState.getInstance();
  }

  /** Launcher to the city, then the main menu's world button; waits until the blocks are drawn. */
  private void openWorld() throws Exception
  {
    Activity city = phone.startToCity();
    mark = phone.mark();
    city.findViewById(R.id.btn_worldview).performClick();
    worldCtl = Robolectric.buildActivity(WorldActivity.class, shadowOf(phone.app).getNextStartedActivity()).setup();
    world = worldCtl.get();
    phone.waitFor("the map blocks", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return layer().getSprite(16, 35) != null;
      }
    });
  }

  private void touch(int action, int x, int y)
  {
    world.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  /** The screen point of a tile: the view's centre shows the tile the map last centred on. */
  private int[] point(int x, int y)
  {
    View view = world.findViewById(R.id.world);
    int dx = x - state().lastCenterX, dy = y - state().lastCenterY;
    return new int[] {view.getWidth() / 2 + (dx - dy) * 50 + 3, view.getHeight() / 2 + (dx + dy) * 25 + 3};
  }

  /** A finger taps the tile; the map info screen opens over the map. */
  private MapInfoActivity tap(int x, int y) throws Exception
  {
    int[] p = point(x, y);
    touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
    touch(MotionEvent.ACTION_UP, p[0], p[1]);
    worldCtl.pause();
    mark = phone.mark();
    MapInfoActivity info = (MapInfoActivity) phone.follow();
    assertNotNull("a tap on (" + x + "," + y + ") opens the map info", info);
    return info;
  }

  /** The screen opened over the map closed: the map gets its result and comes back. */
  private void back(Activity child)
  {
    if (shadowOf(child).getResultIntent() != null)
      shadowOf(world).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    if (child instanceof MapInfoActivity)
      phone.close(child);     // the system takes it away: it forgets the city it asked about
    worldCtl.resume();
    phone.idle();
  }

  private void waitForOwner(final MapInfoActivity info, final String name) throws Exception
  {
    phone.waitFor("the owner " + name, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return name.equals(text(info, R.id.map_lord));
      }
    });
  }

  private static String text(Activity a, int id)
  {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private static boolean enabled(Activity a, int id)
  {
    View v = a.findViewById(id);
    return v.getVisibility() == View.VISIBLE && v.isEnabled();
  }

  private static boolean shown(Activity a, int id)
  {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The screen the app asked to start last. */
  private Intent started()
  {
    return shadowOf(phone.app).getNextStartedActivity();
  }

  private static void assertFight(Intent intent, int x, int y, int act)
  {
    assertEquals(FightActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(Arrays.asList(x, y, act),
        Arrays.asList(intent.getIntExtra("X", -1), intent.getIntExtra("Y", -1), intent.getIntExtra("ACT", -1)));
  }

  private static Map<String, Object> block(int x, int y)
  {
    Map<String, Object> m = new java.util.HashMap<String, Object>();
    m.put("W", 1);
    m.put("X", x);
    m.put("Y", y);
    return m;
  }

  // D1: a wide sprite that gives way to an occupied tile claims the cells around the point it takes
  @Test
  public void aWideSpriteMovedOffAnOccupiedTileClaimsTheCellsAroundItsPlace()
  {
    MapLayer layer = new MapLayer(null, 100);
    layer.width = 10;
    layer.height = 10;
    layer.putSprite(5, 5, new MapSprite(1, "camp", "", null, 5, 5), true);
    MapSprite city = new MapSprite(2, "city", "", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888), 5, 5);
    layer.putSprite(5, 5, city, false);
    assertEquals(Arrays.asList(4, 4), Arrays.asList(city.x, city.y));    // the first free point round (5,5)
    assertEquals(1, layer.getSprite(5, 5).id);
    assertNotNull(layer.getSprite(2, 2));    // its 3x3 block reaches up and left from (4,4)
    assertNull(layer.getSprite(5, 4));
  }

  // D1: the map from the main menu: QW and the nine blocks around the city, drawn with labels
  @Test
  public void worldMapLoadsTheBlocksAroundTheCityAndDrawsThem() throws Exception
  {
    openWorld();
    assertNotNull(phone.waitForOp("QW", 0));
    Map<String, Object> qm = phone.waitForOp("QM", 0);
    List<Object> blocks = new ArrayList<Object>();
    for (int y = 2; y <= 4; y++)
      for (int x = 0; x <= 2; x++)
        blocks.add(block(x, y));
    assertEquals(blocks, qm.get("PT"));
    assertTrue(qm.keySet().containsAll(Arrays.asList("L", "T", "SO", "DI", "DK")));
    // DI's digest is RIPEMD-128 (both lines of 64 steps): the standard's value for "abc"
    byte[] digest = new byte[16];
    world.digestUpdate("abc".getBytes("UTF-8"), 0, 3);
    world.digestInto(digest, 0);
    assertEquals("c14a12199c66e4ba84636b0f69144c77", String.format("%032x", new java.math.BigInteger(1, digest)));
    phone.waitForEquals(Arrays.asList(1, 0, 2, 0, 1, 0, 2, 0, 1), () -> state().radarMarkers);
    assertEquals("Brennhall", layer().getSprite(16, 35).description);
    phone.waitForEquals("", () -> layer().getSprite(15, 33) == null ? null : layer().getSprite(15, 33).description);    // an NPC camp has no label

    phone.waitFor("the labels", () -> frameTexts().containsAll(Arrays.asList("Highmoor", "Brennhall", "Fenmoor")));
    assertFalse(frameTexts().contains("Bandit camp"));
  }

  /** Every text one frame of the map draws. */
  private List<String> frameTexts()
  {
    final List<String> texts = new ArrayList<String>();
    Canvas canvas = Phone.textCanvas(texts);
    WorldView view = (WorldView) world.findViewById(R.id.world);
    new TileRenderThread(view, view.getHolder(), world, null).drawFrame(canvas);
    return texts;
  }

  // D1: a drag of one block east asks only for the new column of blocks and drops the old one
  @Test
  public void panLoadsNewBlocksAndDropsOldOnes() throws Exception
  {
    openWorld();
    WorldView view = (WorldView) world.findViewById(R.id.world);
    for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
      cb.surfaceCreated(view.getHolder());
    assertNotNull(layer().getSprite(0, 41));
    mark = phone.mark();
    assertFalse(shown(world, R.id.radar));        // shown only while the map is dragged
    touch(MotionEvent.ACTION_DOWN, 600, 400);
    touch(MotionEvent.ACTION_MOVE, 100, 150);     // ten tiles east
    assertTrue(shown(world, R.id.radar));
    touch(MotionEvent.ACTION_UP, 100, 150);
    assertFalse(shown(world, R.id.radar));
    assertEquals(Arrays.asList(22, 34), Arrays.asList(state().lastCenterX, state().lastCenterY));
    assertEquals(Arrays.asList(block(3, 2), block(3, 3), block(3, 4)), phone.waitForOp("QM", mark).get("PT"));
    phone.waitFor("block (0,4) gone", () -> layer().getSprite(0, 41) == null);    // it left the 3x3 around the centre
    assertNotNull(layer().getSprite(10, 36));
    assertNull("a drag opens no map info", started());
    for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
      cb.surfaceDestroyed(view.getHolder());
  }

  // D2: tap a city of an ally: QU, the owner's data, attack buttons, mail the owner
  @Test
  public void tapOnACityShowsItsOwnerAndMailReachesTheOwner() throws Exception
  {
    openWorld();
    MapInfoActivity info = tap(16, 35);
    Map<String, Object> qu = phone.waitForOp("QU", mark);
    assertEquals(Arrays.asList(1002, 2901), Arrays.asList(qu.get("UID"), qu.get("CID")));
    waitForOwner(info, "Brenna");
    assertEquals("Brennhall (16,35)", text(info, R.id.map_name));
    assertEquals(Arrays.asList("2", "Knight", "40", "Northreach", "Ironhold"), Arrays.asList(text(info, R.id.map_level),
        text(info, R.id.map_rank), text(info, R.id.map_reputation), text(info, R.id.map_faction), text(info, R.id.map_ally)));
    assertEquals(info.getResources().getColor(R.color.green), ((TextView) info.findViewById(R.id.map_faction)).getCurrentTextColor());
    assertTrue(enabled(info, R.id.btn_scout) && enabled(info, R.id.btn_mail));
    assertFalse(enabled(info, R.id.btn_enter) || enabled(info, R.id.btn_reinforce));

    info.findViewById(R.id.btn_scout).performClick();
    assertFight(started(), 16, 35, 3);
    info.findViewById(R.id.btn_mail).performClick();
    Activity mail = phone.follow();
    assertTrue(mail instanceof MailActivity);
    assertEquals("Brenna", mail.getTitle().toString());
  }

  // D2: the buttons by ownership, and where each leads
  @Test
  public void buttonsFollowTheTilesOwner() throws Exception
  {
    openWorld();
    // own city: only enter; it selects the city and opens the city screen
    MapInfoActivity info = tap(12, 34);
    waitForOwner(info, "Aldric");
    assertTrue(enabled(info, R.id.btn_enter));
    assertFalse(enabled(info, R.id.btn_scout) || enabled(info, R.id.btn_rob) || enabled(info, R.id.btn_siege)
        || enabled(info, R.id.btn_reinforce) || enabled(info, R.id.btn_mail));
    info.findViewById(R.id.btn_enter).performClick();
    assertTrue(info.isFinishing());
    mark = phone.mark();
    back(info);
    assertEquals(2001, ((Number) phone.waitForOp("QC", mark).get("CID")).intValue());
    assertEquals(CityActivity.class.getName(), started().getComponent().getClassName());

    // a city of the other world: attacks, no reinforce, no mail; rob opens the send-troops screen
    info = tap(11, 31);
    waitForOwner(info, "Fenn");
    assertEquals(info.getResources().getColor(R.color.red), ((TextView) info.findViewById(R.id.map_faction)).getCurrentTextColor());
    assertTrue(enabled(info, R.id.btn_rob) && enabled(info, R.id.btn_siege) && enabled(info, R.id.btn_scout));
    assertFalse(enabled(info, R.id.btn_reinforce) || enabled(info, R.id.btn_mail) || enabled(info, R.id.btn_enter));
    info.findViewById(R.id.btn_siege).performClick();
    assertFight(started(), 11, 31, 5);
    back(info);

    // an NPC camp: the count word of its level, attacks, no owner buttons
    info = tap(15, 33);
    assertEquals(0, ((Number) phone.waitForOp("QU", mark).get("UID")).intValue());
    assertTrue(shown(info, R.id.map_npc_table) && !shown(info, R.id.map_user_table));
    assertEquals(info.getResources().getStringArray(R.array.number)[3], text(info, R.id.map_number));
    assertTrue(enabled(info, R.id.btn_rob));
    assertFalse(shown(info, R.id.btn_enter) || shown(info, R.id.btn_reinforce) || enabled(info, R.id.btn_mail));
    info.findViewById(R.id.btn_rob).performClick();
    assertFight(started(), 15, 33, 4);
    back(info);

    // the alliance's land: enter opens its talk channel
    info = tap(18, 38);
    waitForOwner(info, "Aldric");
    info.findViewById(R.id.btn_enter).performClick();
    Intent talk = started();
    assertEquals(MailActivity.class.getName(), talk.getComponent().getClassName());
    assertEquals(1, talk.getIntExtra("CHANNEL", -1));
    assertEquals("Aldric" + info.getString(R.string.talk_channel_ext), talk.getStringExtra("TITLE"));
    back(info);

    // an empty tile: search and build city, no attacks
    info = tap(13, 34);
    assertTrue(shown(info, R.id.btn_search) && shown(info, R.id.btn_build_city));
    assertFalse(shown(info, R.id.btn_scout) || shown(info, R.id.btn_enter) || shown(info, R.id.btn_mail));
    info.findViewById(R.id.btn_search).performClick();
    assertFight(started(), 13, 34, 7);
    info.findViewById(R.id.btn_build_city).performClick();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertFight(started(), 13, 34, 6);
    back(info);

    // a monster: no owner query
    mark = phone.mark();
    info = tap(10, 36);
    info.findViewById(R.id.btn_close).performClick();
    assertTrue(info.isFinishing());
    Thread.sleep(300);
    for (Map<String, Object> r : phone.server.received.subList(mark, phone.mark()))
      assertFalse(r.toString(), "QU".equals(r.get("OP")));
  }

  /** The main menu's place button, then the mark tab. */
  private MarkListActivity openMarks() throws Exception
  {
    mark = phone.mark();
    world.findViewById(R.id.btn_place).performClick();
    worldCtl.pause();
    return (MarkListActivity) phone.openTab((TabActivity) phone.follow(), "mark");
  }

  /** Waits until the mark list shows these rows. */
  private void waitRows(final MarkListActivity marks, String... expected) throws Exception
  {
    phone.waitForEquals(Arrays.asList(expected), () ->
    {
      ListView list = marks.getListView();
      List<String> rows = new ArrayList<String>();
      for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        rows.add(list.getAdapter().getItem(i).toString());
      return rows;
    });
  }

  private void longPress(MarkListActivity marks, int position)
  {
    ListView list = marks.getListView();
    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    phone.idle();
  }

  // D3: list the marks, rename one, delete one, delete all
  @Test
  public void marksAreListedRenamedAndDeleted() throws Exception
  {
    openWorld();
    MarkListActivity marks = openMarks();
    assertNotNull(phone.waitForOp("UMQ", mark));
    waitRows(marks, "Gold vein (14,30)", "Wolf den (10,36)");

    longPress(marks, 0);
    ((EditText) phone.dialog().findViewById(R.id.text)).setText("Gold mine");
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> umu = phone.waitForOp("UMU", mark);
    assertEquals(Arrays.asList(14, 30, "Gold mine", 0), Arrays.asList(umu.get("X"), umu.get("Y"), umu.get("NA"), umu.get("ACT")));
    phone.waitFor("the renamed mark", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return "Gold mine".equals(state().marks.get(0).get("NA"));
      }
    });
    waitRows(marks, "Gold mine (14,30)", "Wolf den (10,36)");

    longPress(marks, 1);
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(1, phone.waitForOp("UMU", mark).get("ACT"));
    waitRows(marks, "Gold mine (14,30)");

    shadowOf(marks).clickMenuItem(R.id.delete);
    mark = phone.mark();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(2, phone.waitForOp("UMU", mark).get("ACT"));
    phone.waitFor("no marks", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().marks.isEmpty();
      }
    });
    waitRows(marks);    // and they stay gone on the next look
  }

  // D3: mark a tile from its map info, then jump to the mark; typed coordinates; bad input
  @Test
  public void aMarkedTileIsListedAndJumpsBackOnTheMap() throws Exception
  {
    openWorld();
    MapInfoActivity info = tap(15, 33);
    info.findViewById(R.id.btn_mark).performClick();
    Map<String, Object> umu = phone.waitForOp("UMU", mark);
    assertEquals(Arrays.asList(15, 33, "--", 0), Arrays.asList(umu.get("X"), umu.get("Y"), umu.get("NA"), umu.get("ACT")));
    back(info);
    phone.waitFor("the new mark", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().marks != null && state().marks.size() == 3;
      }
    });

    MarkListActivity marks = openMarks();
    waitRows(marks, "Gold vein (14,30)", "Wolf den (10,36)", "-- (15,33)");
    ListView list = marks.getListView();
    shadowOf(list).populateItems();
    shadowOf(list).performItemClick(2);
    mark = phone.mark();
    back(marks.getParent());
    assertEquals(Arrays.asList(15, 33), Arrays.asList(state().lastCenterX, state().lastCenterY));
    assertEquals(9, ((List<?>) phone.waitForOp("QM", mark).get("PT")).size());    // all nine again

    // typed coordinates near the corner: blocks left of or above the map are not asked for
    marks = openMarks();
    ((EditText) marks.findViewById(R.id.x)).setText("-");
    ((EditText) marks.findViewById(R.id.y)).setText("3");
    marks.findViewById(R.id.btn_goto).performClick();
    assertEquals(marks.getString(R.string.err_location), ShadowToast.getTextOfLatestToast());
    assertFalse(marks.isFinishing());
    ((EditText) marks.findViewById(R.id.x)).setText("");
    assertFalse(marks.findViewById(R.id.btn_goto).isEnabled());
    ((EditText) marks.findViewById(R.id.x)).setText("3");
    marks.findViewById(R.id.btn_goto).performClick();
    mark = phone.mark();
    back(marks.getParent());
    assertEquals(Arrays.asList(block(0, 0), block(1, 0), block(0, 1), block(1, 1)), phone.waitForOp("QM", mark).get("PT"));

    // the list on its own, without the place screen: a mark or typed coordinates are its own result
    marks = phone.open(MarkListActivity.class, null);
    waitRows(marks, "Gold vein (14,30)", "Wolf den (10,36)", "-- (15,33)");
    shadowOf(marks.getListView()).populateItems();
    shadowOf(marks.getListView()).performItemClick(1);
    assertEquals(3, shadowOf(marks).getResultCode());
    assertEquals(Arrays.asList(10, 36), Arrays.asList(shadowOf(marks).getResultIntent().getIntExtra("X", -1),
        shadowOf(marks).getResultIntent().getIntExtra("Y", -1)));
    assertTrue(marks.isFinishing());
    marks = phone.open(MarkListActivity.class, null);
    ((EditText) marks.findViewById(R.id.x)).setText("7");
    ((EditText) marks.findViewById(R.id.y)).setText("8");
    marks.findViewById(R.id.btn_goto).performClick();
    assertEquals(3, shadowOf(marks).getResultCode());
    assertEquals(Arrays.asList(7, 8), Arrays.asList(shadowOf(marks).getResultIntent().getIntExtra("X", -1),
        shadowOf(marks).getResultIntent().getIntExtra("Y", -1)));
  }
}
