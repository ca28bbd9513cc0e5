package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest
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

  void settle() throws Exception
  {
    for (int k = 0; k < 150; k++) { Thread.sleep(10); phone.idle(); }
  }

  @Test
  public void probe() throws Exception
  {
    Activity city = phone.startToCity();
    city.findViewById(R.id.btn_report).performClick();
    TabActivity tabs = (TabActivity) phone.follow();
    ListActivity list = (ListActivity) phone.openTab(tabs, "report");
    settle();
    System.out.println("RECEIVED1 " + phone.server.received.size() + " " + phone.server.received);
    shadowOf(list.getListView()).populateItems();
    settle();
    System.out.println("RECEIVED2 " + phone.server.received);
    System.out.println("COUNT " + list.getListAdapter().getCount());
    com.ixlaren.android.pe.data.PlayerState ps = com.ixlaren.android.pe.data.PlayerState.getInstance();
    System.out.println("STATE " + ps.incomingRecords + " LE " + ps.lastError + " compact " + ps.compactRecords);
    Object cv = org.robolectric.util.ReflectionHelpers.getField(tabs.getTabHost(), "mCurrentView");
    System.out.println("CV " + (cv == list.getWindow().getDecorView()) + " parent " + list.getWindow().getDecorView().getParent());
    tabs.getTabHost().dispatchWindowFocusChanged(true);
    System.out.println("COUNT-tabhost " + list.getListAdapter().getCount() + " " + tabs.getTabHost().getClass() + " " + tabs.getTabHost().getParent());
    list.getWindow().getDecorView().dispatchWindowFocusChanged(true);
    System.out.println("COUNT-childdecor " + list.getListAdapter().getCount() + " " + list.getWindow().getCallback() + " destroyed " + list.getWindow().isDestroyed());
    tabs.getWindow().getDecorView().dispatchWindowFocusChanged(true);
    System.out.println("COUNT " + list.getListAdapter().getCount());
    System.out.println("TEXTS\n" + Phone.texts(tabs.getWindow().getDecorView()));
    shadowOf(list.getListView()).populateItems();
    settle();
    System.out.println("RECEIVED3 " + phone.server.received);
    System.out.println("COUNT " + list.getListAdapter().getCount());
    shadowOf(list.getListView()).populateItems();
    settle();
    System.out.println("COUNT " + list.getListAdapter().getCount());
    System.out.println("TEXTS\n" + Phone.texts(tabs.getWindow().getDecorView()));
    ListActivity fights = (ListActivity) phone.openTab(tabs, "fight");
    settle();
    shadowOf(fights.getListView()).populateItems();
    System.out.println("FIGHTS\n" + Phone.texts(fights.getWindow().getDecorView()));
    ListActivity moves = (ListActivity) phone.openTab(tabs, "movement");
    settle();
    shadowOf(moves.getListView()).populateItems();
    System.out.println("MOVES\n" + Phone.texts(moves.getWindow().getDecorView()));
    System.out.println("RECEIVED4 " + phone.server.received);
  }
}
