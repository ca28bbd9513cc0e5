package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.CityView;
import com.ixlaren.android.pe.activity.FightActivity;
import com.ixlaren.android.pe.activity.RecruitActivity;
import com.ixlaren.android.pe.activity.RecruitListActivity;
import com.ixlaren.android.pe.activity.WorldActivity;
import com.ixlaren.android.pe.data.GridPoint;
import com.ixlaren.android.pe.data.MapLoader;
import com.ixlaren.android.pe.data.PlayerState;
import com.ixlaren.android.pe.data.Troop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.World;

/** C1-C5: recruit, research and techs, garrison and dismiss, troops abroad and recall, send troops. */
@RunWith(RobolectricTestRunner.class)
public class ArmyJobsTest
{
  private Phone phone;
  private Activity city;
  private int mark;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
  }

  @After
  public void tearDown() throws Exception
  {
    if (world != null)
      world.pause().stop().destroy();     // clears the map's sprites
    phone.stop();
  }

  /** Taps the building of the type on the city screen; returns the building screen it opens. */
  private TabActivity building(String type)
  {
    Map<String, Object> b = PlayerState.getInstance().findBuildingByType(type);
    int row = ((Number) b.get("X")).intValue(), column = ((Number) b.get("Y")).intValue();
    CityView view = (CityView) city.findViewById(R.id.city);
    int w = field(view, "tileWidth"), h = field(view, "tileHeight");
    // the middle of the tile's diamond (row + column even), as TileView.pickTile reads a touch
    int x = (row - column) / 2 * w + w / 2 + field(view, "offsetX") + (field(view, "viewWidth") - w) / 2;
    int y = (row + column) / 2 * h + h / 2 + field(view, "offsetY") + (field(view, "viewHeight") - h) / 2
        - field(view, "verticalOffset");
    GridPoint pt = view.pickTile(x, y, new Bundle());
    assertEquals(type, row + "," + column, pt.x + "," + pt.y);
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    return (TabActivity) phone.follow();
  }

  private static int field(Object view, String name)
  {
    return ReflectionHelpers.<Integer>getField(view, name);
  }

  /** The city screen, then the building's tab, once the city's buildings are known. */
  private ExpandableListActivity tab(final String type, String tag) throws Exception
  {
    if (city == null)
      city = phone.startToCity();
    phone.waitFor("the " + type, () -> PlayerState.getInstance().findBuildingByType(type) != null);
    mark = phone.mark();
    return (ExpandableListActivity) phone.openTab(building(type), tag);
  }

  /** A second passes on the phone's clock: the screens' 1 s refreshes run. */
  private void tick()
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /** Waits until the list shows the text (its 1 s refresh or the reply's redraw), or no more. */
  private void waitForText(final Activity screen, final String text, final boolean shown) throws Exception
  {
    try
    {
      phone.waitFor((shown ? "" : "no ") + text, new Callable<Boolean>()
      {
        public Boolean call()
        {
          tick();
          if (screen instanceof ExpandableListActivity)
            shadowOf(((ExpandableListActivity) screen).getExpandableListView()).populateItems();
          return texts(screen).contains(text) == shown;
        }
      });
    }
    catch (AssertionError e)
    {
      throw new AssertionError(e.getMessage() + " in\n" + texts(screen));
    }
  }

  private static String texts(Activity screen)
  {
    return Phone.texts(screen.getWindow().getDecorView());
  }

  private static String text(Activity screen, int id)
  {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Taps a row of the expandable list (a group row collapses, which the screens take as a tap). */
  private void tapRow(ExpandableListActivity list, int flatPosition)
  {
    ExpandableListView view = list.getExpandableListView();
    shadowOf(view).populateItems();
    view.performItemClick(view.getChildAt(flatPosition), flatPosition, flatPosition);
    phone.idle();
  }

  // C1: the barracks' troop types with cost, time and queue; recruit the most affordable; stop and speed up queued training
  @Test
  public void recruitFromTheBarracksThenStopAndSpeedUpTheQueue() throws Exception
  {
    ExpandableListActivity recruit = tab("barracks", "recruit");
    // spearman: 20 gold, 30 food, 30 s; drill level 2 takes 10% off the price, barracks level 2 6% off the time
    waitForText(recruit, "Spearman (Lv.0)\n120\nCheap foot soldier, good in defence.\n17 \n26 \n0:00:28\n", true);
    waitForText(recruit, "Spearman * 10\n0:0", true);

    tapRow(recruit, 0);
    RecruitActivity form = (RecruitActivity) phone.follow();
    assertEquals("27", text(form, R.id.max));          // 500 gold / 18
    form.findViewById(R.id.btn_plus).performClick();
    assertEquals("1", text(form, R.id.recruit));
    assertEquals("17", text(form, R.id.gold_cost));
    form.findViewById(R.id.btn_max).performClick();
    assertEquals("485", text(form, R.id.gold_cost));
    form.findViewById(R.id.btn_ok).performClick();
    Map<String, Object> tn = phone.waitForOp("TN", mark);
    assertEquals("[2001, 3801, spearman, 27]", "[" + tn.get("CID") + ", " + tn.get("BID") + ", " + tn.get("T") + ", " + tn.get("N") + "]");
    waitForText(recruit, "Spearman * 27", true);

    // the new entry (the third row under the spearman): stop it, confirmed twice
    Object queued = phone.server.world.where("training", "N", 27).get(0).get("EID");
    tapRow(recruit, 2);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    assertEquals(World.num(queued), World.num(phone.waitForOp("TC", mark).get("EID")));
    waitForText(recruit, "Spearman * 27", false);

    // the first entry: speed it up; its 10 spearmen join the city's 120
    tapRow(recruit, 1);
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(6201, ((Number) phone.waitForOp("TA", mark).get("EID")).intValue());
    waitForText(recruit, "Spearman * 10", false);
    // the prices are taken off once, not again with each new count
    waitForText(recruit, "Spearman (Lv.0)\n130\nCheap foot soldier, good in defence.\n17 \n26 \n0:00:28\n", true);

    // a recruit list opened without its troop query lists nothing
    ExpandableListActivity none = phone.openInTab(recruit.getParent(), RecruitListActivity.class,
        new Intent(phone.app, RecruitListActivity.class));
    assertEquals(0, none.getExpandableListAdapter().getGroupCount());
  }

  // N1 and the count check: the editor keeps the count in 0..max; 0 or nothing is refused
  @Test
  public void recruitCountStaysInRangeAndZeroIsRefused() throws Exception
  {
    tapRow(tab("barracks", "recruit"), 0);
    RecruitActivity form = (RecruitActivity) phone.follow();
    TextView count = (TextView) form.findViewById(R.id.recruit);
    count.setText("100");
    assertEquals("27", count.getText().toString());
    count.setText("0");
    assertEquals("", count.getText().toString());
    form.findViewById(R.id.btn_ok).performClick();
    assertEquals(form.getString(R.string.err_recruit_number), ShadowToast.getTextOfLatestToast());
    assertFalse(form.isFinishing());
    // the icon steps 0, 1, the most, 0
    for (String next : new String[] {"1", "27", ""})
    {
      form.findViewById(R.id.icon).performClick();
      assertEquals(next, count.getText().toString());
    }
    // holding + repeats with growing steps (1, 3, 5 ...); the release stops it, and a later tap adds 1
    form.findViewById(R.id.btn_plus).performLongClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    assertEquals("9", count.getText().toString());
    form.findViewById(R.id.btn_plus).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    form.findViewById(R.id.btn_plus).performClick();
    assertEquals("10", count.getText().toString());
  }

  // C2: the academy's next tech levels; start a research, see it queued, stop it; the tech list
  @Test
  public void researchStartsAndStopsAndTheTechListCountsDown() throws Exception
  {
    ExpandableListActivity research = tab("academy", "research");
    waitForText(research, "Drill (Lv.3)", true);
    String rows = texts(research);
    assertTrue(rows, rows.startsWith("PE\nMasonry (Lv.2)\n"));
    // drill 3 needs an academy at level 3: no dialog
    Object before = ShadowDialog.getLatestDialog();
    tapRow(research, 1);
    assertEquals(before, ShadowDialog.getLatestDialog());

    tapRow(research, 0);
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> ru = phone.waitForOp("RU", mark);
    assertEquals("2001 masonry", ru.get("CID") + " " + ru.get("T"));
    waitForText(research, "Masonry : Level 2", true);

    tapRow(research, 0);
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    assertEquals("masonry", phone.waitForOp("RC", mark).get("T"));
    waitForText(research, "Masonry : Level 2", false);

    // the character screen's tech tab: the techs researched, the timed one counting down
    city.findViewById(R.id.btn_char).performClick();
    Activity techs = phone.openTab((TabActivity) phone.follow(), "tech");
    waitForText(techs, "0:5", true);
    rows = texts(techs);
    assertTrue(rows, rows.contains("Masonry (Lv.1)") && rows.contains("Drill (Lv.2)") && rows.contains("March (Lv.1)"));
  }

  // C2's tech list with no timed tech: a tech learnt while a dialog is up shows when the list has the focus again
  @Test
  public void techListShowsATechLearntMeanwhile() throws Exception
  {
    phone.server.world.get("techs", 6303).remove("TR");
    city = phone.startToCity();
    city.findViewById(R.id.btn_char).performClick();
    ExpandableListActivity techs = (ExpandableListActivity) phone.openTab((TabActivity) phone.follow(), "tech");
    waitForText(techs, "March (Lv.1)", true);
    List<Map<String, Object>> learnt = new ArrayList<Map<String, Object>>(PlayerState.getInstance().techLevels);
    Map<String, Object> swordplay = new HashMap<String, Object>();
    swordplay.put("T", "swordplay");
    swordplay.put("L", 1);
    learnt.add(swordplay);
    PlayerState.getInstance().techLevels = learnt;     // as the reply writes it
    techs.onWindowFocusChanged(true);
    waitForText(techs, "Swordplay (Lv.1)", true);
  }

  // C3: the tower's garrison; dismiss 20 spearmen for half their price
  @Test
  public void garrisonListsTheCitysTroopsAndDismissRefundsHalf() throws Exception
  {
    phone.server.world.get("troops", 6103).put("T", "catapult");     // a kind the shop does not know: no row
    ExpandableListActivity garrison = tab("tower", "gather");
    assertEquals(2001, ((Number) phone.waitForOp("QCT", mark).get("CID")).intValue());
    waitForText(garrison, "Spearman (Lv.0)\n120\n", true);
    assertTrue(texts(garrison).contains("Settler (Lv.0)\n1\n"));

    tapRow(garrison, 0);
    RecruitActivity form = (RecruitActivity) phone.follow();
    assertEquals(form.getString(R.string.troop_refund), text(form, R.id.cost_label));
    assertEquals(form.getString(R.string.btn_dismiss), text(form, R.id.btn_ok));
    assertEquals("120", text(form, R.id.recruit));
    ((TextView) form.findViewById(R.id.recruit)).setText("20");
    assertEquals("200", text(form, R.id.gold_cost));      // 20 x 20 gold / 2
    assertEquals("300", text(form, R.id.food_cost));
    form.findViewById(R.id.btn_ok).performClick();
    Map<String, Object> td = phone.waitForOp("TD", mark);
    assertEquals("2001 spearman 20", td.get("CID") + " " + td.get("T") + " " + td.get("N"));
    assertTrue(form.isFinishing());
    // back on the tab: it is resumed and redrawn with the reply
    ReflectionHelpers.callInstanceMethod(garrison, "onResume");
    waitForText(garrison, "Spearman (Lv.0)\n100\n", true);
  }

  /** The report screen's troops tab: the player's troops by place (QUT). */
  private ListActivity abroad() throws Exception
  {
    mark = phone.mark();
    city.findViewById(R.id.btn_report).performClick();
    ListActivity list = (ListActivity) phone.openTab((TabActivity) phone.follow(), "troops");
    phone.waitForOp("QUT", mark);
    return list;
  }

  // C4: the troops abroad, one place's troops as a page, recalled home
  @Test
  public void troopsAbroadAreShownAndRecalled() throws Exception
  {
    phone.server.world.config().put("RULE", 1);     // a world whose report screen has the troops tab
    city = phone.startToCity();
    ListActivity list = abroad();
    waitForText(list, "Brennhall\n(16,35) Brenna\n30\n", true);
    assertTrue(texts(list).contains("Highmoor\n(12,34) Aldric\n173\n"));

    shadowOf(list.getListView()).performItemClick(1);
    Activity page = phone.follow();
    assertEquals(2901, ((Number) phone.waitForOp("QT", mark).get("CID")).intValue());
    final WebView browser = (WebView) page.findViewById(R.id.browser);
    phone.waitFor("the page", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return shadowOf(browser).getLastLoadDataWithBaseURL() != null;
      }
    });
    String html = shadowOf(browser).getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("<th colspan=2>Aldric</th>") && html.contains("<td>Spearman</td><td>30</td>"));
    assertEquals("Brennhall", page.getTitle().toString());

    page.findViewById(R.id.btn_recall).performClick();
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> fn = phone.waitForOp("FN", mark);
    assertEquals("2901 2001 2 null", fn.get("FC") + " " + fn.get("TC") + " " + fn.get("MO") + " " + fn.get("AR"));
    assertTrue(page.isFinishing());
    waitForText(abroad(), "Brennhall", false);
  }

  // C5: from the map, rob the bandit camp: troops, goods, cost, carry, time; confirm; saved selection
  @Test
  public void sendTroopsToRobACampFromTheMap() throws Exception
  {
    FightActivity fight = fight(4);
    Map<String, Object> qt = phone.waitForOp("QT", mark);
    assertEquals("2001 true a", qt.get("CID") + " " + qt.get("ALLY") + " " + qt.get("FUNC"));
    assertEquals("Rob (from Highmoor)", fight.getTitle().toString());
    assertEquals("Bandit camp(15,33)", text(fight, R.id.name) + text(fight, R.id.pos));
    waitForText(fight, "Brenna", true);       // her archers in the city may join
    assertEquals("[Spearman 0/120, Archer 0/40, Settler 0/1]", troops(fight));

    assign(fight, 0, "50");
    ((TextView) fight.findViewById(R.id.gold)).setText("100");
    tick();
    // 3.16 tiles at 10 tiles/h: 1138 s; upkeep 1 food an hour each; each carries 20
    assertEquals("0:18:58 15 1000", text(fight, R.id.cost_time) + " " + text(fight, R.id.cost_food) + " " + text(fight, R.id.can_carry));

    fight.findViewById(R.id.btn_ok).performClick();
    assertEquals("Spearman * 50\n\n", ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString());
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);
    assertEquals(fight.getString(R.string.info_troop_saved), ShadowToast.getTextOfLatestToast());
    // DI is the SHA-224 compression run with the screen's own round constants: with the standard
    // ones (from the cube roots of the first 64 primes) it is SHA-224 itself
    int[] constants = ReflectionHelpers.getStaticField(FightActivity.class, "roundConstants");
    int[] own = constants.clone();
    for (int i = 0, p = 2; i < 64; p++)
      if (BigInteger.valueOf(p).isProbablePrime(20))
      {
        BigInteger cube = BigInteger.valueOf(p).shiftLeft(96), root = BigInteger.valueOf((long) (Math.cbrt(p) * 4294967296.0));
        while (root.pow(3).compareTo(cube) > 0)
          root = root.subtract(BigInteger.ONE);
        while (root.add(BigInteger.ONE).pow(3).compareTo(cube) <= 0)
          root = root.add(BigInteger.ONE);
        constants[i++] = root.intValue();
      }
    try
    {
      fight.findViewById(R.id.btn_ok).performClick();
    }
    finally
    {
      System.arraycopy(own, 0, constants, 0, 64);
    }
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);
    Map<String, Object> fn = phone.waitForOp("FN", mark);
    String signed = "{\"spearman\":50}" + (((Number) fn.get("DK")).longValue() >> 10 >> 4) + PlayerState.getInstance().sessionToken;
    assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-224").digest(signed.getBytes("UTF-8"))), fn.get("DI"));
    assertEquals("4 2001 5101 15 33 100 0 {spearman=50}",
        fn.get("MO") + " " + fn.get("FC") + " " + fn.get("TC") + " " + fn.get("X") + " " + fn.get("Y") + " " + fn.get("GO") + " "
            + fn.get("FO") + " " + fn.get("AR"));
    assertTrue(Math.abs((((Number) fn.get("DK")).longValue() >> 10) - System.currentTimeMillis()) < 60000);
    assertTrue(fight.isFinishing());

    // the next send screen: the city has 70 spearmen; the saved 50 load
    fight = fight(4);
    waitForText(fight, "Spearman\n70\n", true);
    fight.findViewById(R.id.btn_load).performClick();
    assertEquals("[Spearman 50/70, Archer 0/40, Settler 0/1]", troops(fight));
    shadowOf(fight.getListView()).populateItems();
    assertTrue(texts(fight), texts(fight).contains("Spearman\n70\n-\n50\n"));
  }

  // C5's checks: nothing chosen is refused; "all" takes every troop; a saved selection no longer there
  @Test
  public void sendTroopsRefusesNothingAndAnOutdatedSelection() throws Exception
  {
    FightActivity fight = fight(4);
    waitForText(fight, "Brenna", true);
    fight.findViewById(R.id.btn_ok).performClick();
    assertEquals(fight.getString(R.string.err_fight_number), ShadowToast.getTextOfLatestToast());
    fight.findViewById(R.id.btn_all).performClick();
    assertEquals("[Spearman 120/120, Archer 40/40, Settler 1/1]", troops(fight));
    fight.findViewById(R.id.btn_ok).performClick();
    phone.clickDialog(AlertDialog.BUTTON_NEUTRAL);

    // scouting takes scouts only: the saved spearmen, archers and settler are not there
    fight = fight(3);
    waitForText(fight, "Scout\n12\n", true);
    fight.findViewById(R.id.btn_load).performClick();
    assertEquals(fight.getString(R.string.err_troop), ShadowToast.getTextOfLatestToast());
  }

  private ActivityController<WorldActivity> world;

  /** The send-troops screen of the action for the bandit camp, as the map info's buttons open it over the map. */
  private FightActivity fight(int action) throws Exception
  {
    if (world == null)
    {
      city = phone.startToCity();
      city.findViewById(R.id.btn_worldview).performClick();
      world = Robolectric.buildActivity(WorldActivity.class, shadowOf(phone.app).getNextStartedActivity()).setup();
      phone.waitFor("the camp on the map", new Callable<Boolean>()
      {
        public Boolean call()
        {
          return MapLoader.getInstance(null).mainLayer.getSprite(15, 33) != null;
        }
      });
    }
    mark = phone.mark();
    return phone.open(FightActivity.class,
        new Intent(phone.app, FightActivity.class).putExtra("X", 15).putExtra("Y", 33).putExtra("ACT", action));
  }

  /** The troop rows: name, count chosen / present. */
  private static String troops(FightActivity fight)
  {
    java.util.List<String> rows = new java.util.ArrayList<String>();
    for (int i = 0; i < fight.getListView().getAdapter().getCount(); i++)
    {
      Troop t = (Troop) fight.getListView().getAdapter().getItem(i);
      rows.add(t.name + " " + t.count + "/" + t.available);
    }
    return rows.toString();
  }

  /** Types a count into the troop row. */
  private static void assign(FightActivity fight, int row, String count)
  {
    shadowOf(fight.getListView()).populateItems();
    ((TextView) fight.getListView().getChildAt(row).findViewById(R.id.assign)).setText(count);
  }
}
