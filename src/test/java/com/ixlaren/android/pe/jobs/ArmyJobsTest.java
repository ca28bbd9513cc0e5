package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.BuildingActivity;
import com.ixlaren.android.pe.data.PlayerState;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C1-C5: recruit, research and techs, garrison and dismiss, troops abroad and recall, send troops. */
@RunWith(RobolectricTestRunner.class)
public class ArmyJobsTest
{
  private Phone phone;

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

  /** Taps the building of the type on the city screen: its building screen opens. */
  private TabActivity building(Activity city, String type)
  {
    Map<String, Object> b = PlayerState.getInstance().findByTag(type);
    com.ixlaren.android.pe.activity.CityView view = (com.ixlaren.android.pe.activity.CityView) city.findViewById(R.id.city);
    System.out.println("VIEW " + view.getWidth() + "x" + view.getHeight());
    for (int y = 0; y < view.getHeight(); y += 6)
      for (int x = 0; x < view.getWidth(); x += 6)
      {
        com.ixlaren.android.pe.data.GridPoint pt = view.pickTile(x, y, new android.os.Bundle());
        if (pt != null && pt.x == ((Number) b.get("X")).intValue() && pt.y == ((Number) b.get("Y")).intValue())
        {
          city.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
          city.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
          return (TabActivity) phone.follow();
        }
      }
    java.util.Set<String> seen = new java.util.TreeSet<String>();
    for (int y = 0; y < view.getHeight(); y += 8)
      for (int x = 0; x < view.getWidth(); x += 8)
      {
        com.ixlaren.android.pe.data.GridPoint pt = view.pickTile(x, y, new android.os.Bundle());
        if (pt != null) seen.add(pt.x + "," + pt.y);
      }
    System.out.println("SEEN " + seen);
    throw new AssertionError("no " + type + " on the city screen");
  }

  @Test
  public void explore() throws Exception
  {
    Activity city = phone.startToCity();
    Thread.sleep(1000);
    phone.idle();
    PlayerState s = PlayerState.getInstance();
    System.out.println("RECV " + phone.server.received);
    System.out.println("STATE tables " + s.tables + " shop " + s.shopList + " sorted " + s.sortedCounts + " thr " + s.thresholds + " settings " + s.settings);
    TabActivity b = building(city, "barracks");
    Activity rec = phone.openTab(b, "recruit");
    Thread.sleep(500);
    phone.idle();
    System.out.println("RECRUIT " + Phone.texts(rec.getWindow().getDecorView()));
    android.widget.ExpandableListView lv = ((android.app.ExpandableListActivity) rec).getExpandableListView();
    lv.collapseGroup(0);
    phone.idle();
    Activity r = phone.follow();
    System.out.println("RA " + r + " " + (r == null ? "" : Phone.texts(r.getWindow().getDecorView())));
    r.findViewById(R.id.btn_max).performClick();
    System.out.println("RA2 " + Phone.texts(r.getWindow().getDecorView()));
    int m = phone.mark();
    r.findViewById(R.id.btn_ok).performClick();
    System.out.println("TN " + phone.waitForOp("TN", m));
    Thread.sleep(500); phone.idle();
    System.out.println("RECRUIT2 " + Phone.texts(rec.getWindow().getDecorView()));
  }
}
