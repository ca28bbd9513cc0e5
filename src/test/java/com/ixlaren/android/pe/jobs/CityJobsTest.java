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
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.CityView;
import com.ixlaren.android.pe.activity.TileRenderThread;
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
import org.robolectric.shadows.ShadowDialog;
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
        return state().sections != null && state().tables != null;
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
    Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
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
    };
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

  /** The screen over the city closed: the city gets its result and comes back. */
  private void back(Activity top)
  {
    if (shadowOf(top).getResultIntent() != null)
      shadowOf(city).receiveResult(startedFor, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
    ReflectionHelpers.callInstanceMethod(city, "onResume");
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
    view().centerOnTile(7, 5);
    List<String> frame = frameTexts();
    assertTrue(frame.toString(), frame.contains("1") && frame.contains("2"));    // castle 1, barracks 2
    assertTrue(frame.toString(), frame.toString().matches(".*Spearman \\* 10 0[45]:\\d\\d.*"));
    assertTrue(state().seenKeys.contains(new GridPoint(3, 7)));        // the farm is being built up
    assertTrue(drawn(city.findViewById(R.id.panel_handle)).toString().matches(".*Farm, 2->3, (10:00|09:\\d\\d).*"));

    assertEquals(View.GONE, city.findViewById(R.id.btn_cityview).getVisibility());
    city.onPrepareOptionsMenu(null);       // the menu key
    phone.idle();
    assertEquals(Arrays.asList("500", "800", "5,000", "200", "30"), Arrays.asList(text(city, R.id.gold_stock),
        text(city, R.id.food_stock), text(city, R.id.gold_capacity), text(city, R.id.food_production), text(city, R.id.food_unkeep)));
    assertEquals(Arrays.asList("120", "170"), Arrays.asList(text(city, R.id.gold_growth), text(city, R.id.food_growth)));
    assertTrue(text(city, R.id.time), text(city, R.id.time).matches("\\d{1,2}-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertEquals(View.VISIBLE, city.findViewById(R.id.layout_invince).getVisibility());
    assertTrue(text(city, R.id.invince_time), text(city, R.id.invince_time).matches("0?1:59:\\d\\d|0?2:00:00"));
    assertEquals("Highmoor", ((Button) city.findViewById(R.id.panel_handle)).getText().toString());
  }

  // B1: a drag pans the map; the next-city gate switches to the other city; the market tile
  @Test
  public void panNextCityAndMarket() throws Exception
  {
    openCity();
    CityView v = view();
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 200, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 130, 190, 0));
    city.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 130, 190, 0));
    assertEquals(Arrays.asList(-20, -10), Arrays.asList(ReflectionHelpers.getField(v, "offsetX"), ReflectionHelpers.getField(v, "offsetY")));
    assertNull("a drag opens nothing", shadowOf(phone.app).peekNextStartedActivity());

    tap(5, 1);
    assertEquals(StockTabActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    ReflectionHelpers.callInstanceMethod(city, "onResume");

    int mark = phone.mark();
    tap(11, 0);                            // the next city's gate
    assertEquals(2002, ((Number) phone.waitForOp("QC", mark).get("CID")).intValue());
    assertEquals(1, state().currentLevel);
    phone.waitFor("Lowmere's buildings", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return state().tables.size() == 1 && "Lowmere".equals(state().goldStats.get("NA"));
      }
    });
    assertEquals(2002, state().currentCityId);
    assertEquals("Lowmere", ((Button) city.findViewById(R.id.panel_handle)).getText().toString());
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
    assertEquals(city.getString(R.string.tutor_story), Phone.texts(tutorial).trim());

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
    assertEquals("Mine", ((Troop) adapter.getGroup(0)).name);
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
        return state().findByXY(7, 3) != null && state().seenKeys.contains(new GridPoint(7, 3));
      }
    });
    assertEquals(0, state().findByXY(7, 3).get("L"));
  }

  @Test
  public void explore() throws Exception
  {
    long t0 = System.currentTimeMillis();
    openCity();
    System.out.println("OPEN ms " + (System.currentTimeMillis() - t0));
    System.out.println("RECV " + phone.server.received);
    System.out.println("TABLES " + state().tables + " sections " + state().sections + " cities " + state().cityList + " lvl " + state().currentLevel);
    System.out.println("FRAME " + frameTexts());
    System.out.println("TEXTS " + Phone.texts(city.getWindow().getDecorView()));
    System.out.println("SIZE " + view().getWidth() + "x" + view().getHeight());
    tap(5, 5);
    System.out.println("STARTED " + shadowOf(phone.app).peekNextStartedActivity());
  }
}
