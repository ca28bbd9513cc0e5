/*
 * Drives the app's start on a Phone under Robolectric, one per test: setUp builds it, which starts
 * the game server and the app's service, and tearDown stops the service's threads. One test
 * follows the launcher to the city screen, and the other takes the server down so that the splash
 * screen has to offer a retry.
 */
package com.ixlaren.android.pe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.DummyActivity;
import com.ixlaren.android.pe.activity.WorldListActivity;
import com.ixlaren.android.pe.data.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start as a user starts it: launcher to the city screen, through the real network pipeline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  /**
   * A new Phone for each test, so each test starts with a reset PlayerState and its own server and
   * service.
   */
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
    // The first request that the server records is the login, whose OP is IN.
    assertEquals("IN", phone.server.received.get(0).get("OP"));
    assertTrue(PlayerState.getInstance().active);
  }

  @Test
  public void splashWithoutConfigOffersRetryThenLoads() throws Exception
  {
    phone.server.down = true;   // no config, and none saved from an earlier run
    phone.open(DummyActivity.class, new Intent(Intent.ACTION_MAIN).setClass(phone.app, DummyActivity.class));
    // The launcher asks for the splash screen and this builds it; the failed config load shows its
    // dialog later, so the test waits for it.
    final Activity splash = phone.waitForScreen();
    phone.waitFor("the retry dialog", () -> phone.dialog() != null);
    assertEquals(splash.getString(R.string.err_conn),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // The server comes back before the click, so the retried config load succeeds and the splash
    // opens the world list.
    phone.server.down = false;
    phone.clickDialog(AlertDialog.BUTTON_POSITIVE);   // retry
    assertEquals(WorldListActivity.class, phone.waitForScreen().getClass());
  }
}
