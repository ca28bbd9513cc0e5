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

  @Test
  public void explore() throws Exception
  {
    Activity city = phone.startToCity();
    Thread.sleep(1000);
    phone.idle();
    PlayerState s = PlayerState.getInstance();
    System.out.println("RECV " + phone.server.received);
    System.out.println("STATE tables " + s.tables + " shop " + s.shopList + " sorted " + s.sortedCounts + " thr " + s.thresholds + " settings " + s.settings);
    Intent i = new Intent(phone.app, BuildingActivity.class).putExtra("BID", 3801).putExtra("T", "barracks").putExtra("L", 2);
    TabActivity b = (TabActivity) phone.open(BuildingActivity.class, i);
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
