package com.ixlaren.android.pe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start as a user starts it: launcher to the city screen, through the real network pipeline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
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
  public void launcherToCityScreen() throws Exception
  {
    Activity city = phone.startToCity();
    assertEquals(CityActivity.class, city.getClass());
    assertEquals("IN", phone.server.received.get(0).get("OP"));
    assertTrue(PlayerState.getInstance().active);
  }
}
