package com.ixlaren.android.pe.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;

import com.ixlaren.android.pe.Phone;
import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** G1-G3: the character sheet, the items, the shop. */
@RunWith(RobolectricTestRunner.class)
public class CharJobsTest
{
  private Phone phone;
  private Activity city;

  @Before
  public void setUp() throws Exception
  {
    phone = new Phone();
    city = phone.startToCity();
  }

  @After
  public void tearDown() throws Exception
  {
    phone.stop();
  }

  @Test
  public void explore() throws Exception
  {
    city.findViewById(R.id.btn_char).performClick();
    TabActivity tabs = (TabActivity) phone.follow();
    Activity info = phone.openTab(tabs, "char");
    System.out.println("INFO " + Phone.texts(info.getWindow().getDecorView()).replace('\n', '|'));
    info.findViewById(R.id.char_hp_hint).performClick();
    System.out.println("HINT " + shadowOf((AlertDialog) phone.dialog()).getTitle() + " / " + shadowOf((AlertDialog) phone.dialog()).getMessage());
    int m = phone.mark();
    Activity items = phone.openTab(tabs, "item");
    phone.waitForOp("QI", m);
    Thread.sleep(300); phone.idle();
    System.out.println("ITEMS " + Phone.texts(items.getWindow().getDecorView()).replace('\n', '|'));
    System.out.println("ITEMS2 " + Phone.texts(tabs.getWindow().getDecorView()).replace('\n', '|'));
  }
}
